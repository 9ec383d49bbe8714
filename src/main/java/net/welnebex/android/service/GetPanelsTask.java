/*
 * Fetches panels for a panel member, either the public panels or the member's own, by POSTing the
 * member id and client version and converting the reply's panels array into Panel objects. The
 * isPublic flag set at construction picks the remote method, is passed to Panel.fromJSONArray and
 * picks the progress message.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.model.Panel;
import net.welnebex.android.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPanelsTask extends WelneBexAsyncTask<User, Integer, List<Panel>> {

	private static final String TAG = "GetPanelsTask";

	private static final String GET_PANELS_METHOD_NAME = "surveyanalytics.welnebex.panels";
	private static final String GET_PUBLIC_PANELS_METHOD_NAME = "surveyanalytics.welnebex.getPublicPanels";

	/**
	 * Fixed for each task. With true, the request goes to getPublicPanels and the message is
	 * progress_loading_public_panels; with false, it goes to panels and the message is
	 * progress_loading_panels.
	 */
	private boolean isPublic;

	public GetPanelsTask(Context context,
			IWelneBexAsyncTaskListener<List<Panel>> handler, boolean isPublic) {
		super(context, handler);

		this.isPublic = isPublic;

	}

	@Override
	protected List<Panel> doInBackground(User... params) {
		Log.i(TAG, "GetPanelsTask.doInBackground");

		User user = params[0];

		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
			json.put("WelneBex-Client-Version", this.appVersion);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String payload = json.toString();

		RestRequest req = new RestRequest();
		req.setAction(RestAction.POST);
		req.setPayload(payload);
		if (this.isPublic) {
			req.setObjectPath(GET_PUBLIC_PANELS_METHOD_NAME);
		} else {
			req.setObjectPath(GET_PANELS_METHOD_NAME);
		}

		RestResult result = req.getData(null);

		// Empty unless the call succeeds and the reply has a panels array; a JSON error is logged
		// and leaves it empty.
		List<Panel> panels = new ArrayList<Panel>();

		if (checkNoErrors(result)) {
			JSONObject jsonObj = result.getResponse();
			if (jsonObj != null) {
				try {
					if (jsonObj.has("panels")) {
						panels = Panel.fromJSONArray(
								jsonObj.getJSONArray("panels"), isPublic);
					}
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
				}
			}
		}

		return panels;
	}

	@Override
	protected void handleSuccess(List<Panel> result) {
		Log.i(TAG, "GetPanelsTask.handleSuccess");
	}

	@Override
	protected void handleError(List<Panel> result) {
		
	}

	@Override
	protected int getProgressMessageId() {
		return this.isPublic ? R.string.progress_loading_public_panels
				: R.string.progress_loading_panels;
	}
}
