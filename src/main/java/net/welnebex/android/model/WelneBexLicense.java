/*
 * Three feature flags of the member's license: hyper-local surveys, bandwidth metering and
 * application metering. They are read from the service's JSON and written back with the same keys
 * when the member is saved.
 */
package net.welnebex.android.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the member's panel license allows. Only the service sets it.
 */
public class WelneBexLicense {

	private boolean liveHyperLocalSurveys;
	private boolean bandwidthMetering;
	private boolean applicationMetering;

	/**
	 * A missing key reads as false, so an empty object turns off all three features.
	 */
	public void fromJSONObj(JSONObject json, String type) {
		liveHyperLocalSurveys = json.optBoolean("liveHyperLocalSurveys");
		bandwidthMetering = json.optBoolean("bandwidthMetering");
		applicationMetering = json.optBoolean("applicationMetering");
	}

	public JSONObject toJSONObj() {
		JSONObject json = new JSONObject();
		try {
			// The keys match fromJSONObj, so the license survives a save and reload of the member.
			json.put("liveHyperLocalSurveys", liveHyperLocalSurveys);
			json.put("bandwidthMetering", bandwidthMetering);
			json.put("applicationMetering", applicationMetering);
		} catch (JSONException e) {
		}
		return json;
	}

	public boolean isLiveHyperLocalSurveys() {
		return liveHyperLocalSurveys;
	}

	public boolean isBandwidthMetering() {
		return bandwidthMetering;
	}

	public boolean isApplicationMetering() {
		return applicationMetering;
	}
}
