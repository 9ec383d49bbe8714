package net.welnebex.android.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A reward the member can redeem points for.
 */
public class Reward {

	private final String title;
	private final int points;

	private Reward(JSONObject json) {
		title = json.optString("title");
		points = json.optInt("points");
	}

	public String getTitle() {
		return title;
	}

	public int getPoints() {
		return points;
	}

	/** Entries that are not objects are skipped. */
	public static List<Reward> fromJSONArray(JSONArray array) {
		List<Reward> rewards = new ArrayList<Reward>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			if (json != null) rewards.add(new Reward(json));
		}
		return rewards;
	}
}
