package net.welnebex.android.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A link to a game the panel offers its members.
 */
public class GameLink {

	private final String title;
	private final String url;

	private GameLink(JSONObject json) {
		title = json.optString("title");
		url = json.optString("url");
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	/** Entries that are not objects are skipped. */
	public static List<GameLink> fromJSONArray(JSONArray array) {
		List<GameLink> links = new ArrayList<GameLink>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			if (json != null) links.add(new GameLink(json));
		}
		return links;
	}
}
