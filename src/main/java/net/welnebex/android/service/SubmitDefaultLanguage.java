/*
 * Background task that posts the chosen default language for the current user to the
 * updateMemberDetails service method, then returns the same language object as its result. The
 * payload is a JSON object with the panel member id and the language id. The request result goes
 * to checkNoErrors in the base task, and the success and error handlers do nothing.
 */
package net.welnebex.android.service;

import android.content.Context;

import kankan.wheel.R;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;
import net.welnebex.android.model.UserLanguage;

import org.json.JSONObject;

public class SubmitDefaultLanguage extends WelneBexAsyncTask<UserLanguage, Integer, UserLanguage>{

	private static final String TAG                        = "updateMemberDetails";
	private static final String METHOD_NAME                = "surveyanalytics.welnebex.updateMemberDetails";

	public SubmitDefaultLanguage(Context context, IWelneBexAsyncTaskListener<UserLanguage> handler) {
		super(context, handler);
	}

	@Override
	protected UserLanguage doInBackground(UserLanguage... arg0) {
		// Only the first argument is used, so at least one language must be passed.
		UserLanguage defaultLang = arg0[0];
		
		User user = WelneBex.UM.getCurrentUser();

		JSONObject json = new JSONObject();
		// A failed put is swallowed and the payload is sent with whichever keys were already set.
		try {
			json.put("panelMemberID", user.getPanelMemberID());
			json.put("defaultLanguage", defaultLang.getLanguageId());
		} catch (Exception e) {
		}

		String jsonString = json.toString();

		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(jsonString);
		request.setObjectPath(METHOD_NAME);

		// No path segments are appended, so the URL is the base address, the method name and, for
		// the default service, the api key query.
		RestResult result = request.getData((String[]) null);

		checkNoErrors(result);

		return defaultLang;
		
	}

	@Override
	protected void handleSuccess(UserLanguage result) {
		// Do nothing
	}

	@Override
	protected void handleError(UserLanguage result) {
		// Do nothing
	}
	
	@Override
	protected int getProgressMessageId() {		
		return R.string.updating_def_lang;
	}


}
