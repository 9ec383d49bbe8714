/*
 * Runs as an IntentService that fetches the current user's location alerts, keeps the started
 * flags for alerts that are still offered, and stores the new alert list. onHandleIntent POSTs the
 * member id, parses the locations array and rewrites the started-survey preferences. It then saves
 * the alerts between disabling and re-enabling them, and nothing is saved unless the local
 * checkNoErrors passes.
 */
package net.welnebex.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.LocationAlert;
import net.welnebex.android.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLocationAlertService extends IntentService {

	private static String TAG = "GetLocationAlert";

	public GetLocationAlertService() {
		super("GetLocationAlertService");
	}

	public GetLocationAlertService(String name) {
		super(name);
	}

	private static final String GET_LOCATIONALERTS_METHOD_NAME = "surveyanalytics.welnebex.userDefinedLocationSurvey";

	@Override
	protected void onHandleIntent(Intent intent) {
		User user = WelneBex.UM.getCurrentUser();
		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String payload = json.toString();

		RestRequest req = new RestRequest();
		req.setAction(RestAction.POST);
		req.setPayload(payload);
		req.setObjectPath(GET_LOCATIONALERTS_METHOD_NAME);

		RestResult result = req.getData(null);
		List<LocationAlert> locations = new ArrayList<LocationAlert>();

		if (checkNoErrors(result)) {
			JSONObject jsonObj = result.getResponse();
			if (jsonObj != null) {
				try {
					if (jsonObj.has("locations")) {

						locations = LocationAlert.fromJsonArray(jsonObj
								.getJSONArray("locations"));

						// This preference file holds a true flag under the unique key of each
						// alert counted as started.
						SharedPreferences pref = getSharedPreferences(
								"PREF_NAME_STARTED_LOCATION_SURVEYS", MODE_PRIVATE);

						List<LocationAlert> allStartedLocationSurveys = new ArrayList<LocationAlert>();

						for (LocationAlert alert : locations) {
							if (pref.getBoolean(alert.getUniqueKeyForAlert(),
									false)) {
								allStartedLocationSurveys.add(alert);
							}
						}

						SharedPreferences.Editor edt = pref.edit();
						// Clearing first and writing back only the flags of alerts in the new
						// reply drops the flags of alerts the server no longer sends.
						edt.clear();

						for (LocationAlert alert : allStartedLocationSurveys) {
							edt.putBoolean(alert.getUniqueKeyForAlert(), true);
							// Started alerts are taken out of the list, so they are left out of
							// the save below.
							locations.remove(alert);
						}
						edt.commit();
					}
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					return;
				} catch (Exception e) {
					return;
				}
			}

            // A null response or a reply without the locations key leaves the list empty, and that
            // empty list is saved here and replaces the stored alerts.
            LocationAlert.enableLocationAlert(this, false);
			// This runs when the request succeeded and its alerts were read; a failed parse keeps
			// the stored alerts.
			LocationAlert.saveLocationsAlerts(this, locations);
			LocationAlert.enableLocationAlert(this, true);
		}
	}

	/**
	 * A result counts as usable only when hasError is false.
	 */
	protected boolean checkNoErrors(RestResult result) {
		boolean ok = true;

		if (result.hasError()) {
			ok = false;
		}

		return ok;
	}
}
