/*
 * Runs on the IntentService worker thread, so it calls the static post directly instead of through
 * an AsyncTask. Nothing is sent when nobody is signed in or the intent asks for anything other
 * than SUBMIT_NET_USAGE; an intent without the extra reads as 0 and is ignored.
 */
package net.welnebex.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.TrafficStats;
import android.util.Log;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends what the device measured for the current member. The intent's EXTRA_SUBMIT_ENUM says
 * what: SUBMIT_NET_USAGE sends the bytes received and sent over the network.
 */
public class SubmitHyperProfileService extends IntentService {
	public static final String EXTRA_SUBMIT_ENUM = "SubmitHyperProfileService_EXTRA_SUBMIT_ENUM";
	public static final int SUBMIT_NET_USAGE = 16;
	private static final String TAG = "SubmitHyperProfile";
	private static final String NET_USAGE_METHOD_NAME = "surveyanalytics.welnebex.submitNetUsage";

	public SubmitHyperProfileService() {
		super("SubmitHyperProfileService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		User user = WelneBex.UM.getCurrentUser();
		if (user == null || intent.getIntExtra(EXTRA_SUBMIT_ENUM, 0) != SUBMIT_NET_USAGE) {
			return;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
			// The TrafficStats totals count bytes since the device booted, across all interfaces,
			// not since the last submit.
			json.put("bytesReceived", TrafficStats.getTotalRxBytes());
			json.put("bytesSent", TrafficStats.getTotalTxBytes());
		} catch (JSONException e) {
		}
		RestResult result = WelneBexAsyncTask.post(NET_USAGE_METHOD_NAME, json);
		// A failure is only logged; the member sees nothing.
		if (result.hasError()) {
			Log.e(TAG, "Net usage not sent: " + result.getErrorText());
		}
	}
}
