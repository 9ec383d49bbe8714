/*
 * Fetches the license details for a panel member with a POST and fills a WelneBexLicense from the
 * reply's license object; any failure yields null.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import kankan.wheel.R;

import net.welnebex.android.model.WelneBexLicense;
import net.welnebex.android.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLicenseInfo extends WelneBexAsyncTask<User, Integer, WelneBexLicense> {

	private static final String TAG = "GetLicenseInfoTask";

	private static final String GET_LICENSEINFO_METHOD_NAME = "surveyanalytics.welnebex.licenseInfo";

	public GetLicenseInfo(Context context,
			IWelneBexAsyncTaskListener<WelneBexLicense> handler) {
		super(context, handler);
	}

	/**
	 * Reply key that holds the license object.
	 */
	private static final String LICENSE_KEY = "license";

	@Override
	protected WelneBexLicense doInBackground(User... params) {
		// The whole request sits in one try, so any exception, including one from a missing
		// response, ends with a null license.
		WelneBexLicense license = null;
		try {
			Log.i(TAG, "GetGameLinksTask.doInBackground");

			User user = params[0];

			JSONObject json = new JSONObject();
			try {
				json.put("panelMemberID", user.getPanelMemberID());
			} catch (JSONException e) {
				e.printStackTrace();
				// This null comes back before any request is sent.
				return null;
			}

			String payload = json.toString();

			RestRequest req = new RestRequest();
			req.setAction(RestAction.POST);
			req.setPayload(payload);
			req.setObjectPath(GET_LICENSEINFO_METHOD_NAME);

			RestResult result = req.getData(null);

			JSONObject jsonObj = result.getResponse();
			
				// optJSONObject gives null, without throwing, when the license key is absent; what
				// fromJSONObj does with null then decides the result.
				jsonObj = jsonObj.optJSONObject(LICENSE_KEY);

				license = new WelneBexLicense();
				license.fromJSONObj(jsonObj, "");
			
		} catch (Exception ex) {
			ex.printStackTrace();
			license = null;
		}

		return license;
	}

	@Override
	protected void handleSuccess(WelneBexLicense result) {
		Log.i(TAG, "GetLicenseInfo.handleSuccess");
	}

	@Override
	protected void handleError(WelneBexLicense result) {
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_loading_license;
	}

}
