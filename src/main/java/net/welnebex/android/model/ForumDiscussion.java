/*
 * A forum discussion of the panel, holding only its title, built in bulk from a JSON array.
 */
package net.welnebex.android.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A discussion of the member's panel.
 */
public class ForumDiscussion {

	private final String title;

	private ForumDiscussion(JSONObject json) {
		// A missing title reads as "".
		title = json.optString("title");
	}

	public String getTitle() {
		return title;
	}

	/** Entries that are not objects are skipped. */
	public static List<ForumDiscussion> fromJSONArray(JSONArray array) {
		List<ForumDiscussion> discussions = new ArrayList<ForumDiscussion>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			if (json != null) discussions.add(new ForumDiscussion(json));
		}
		return discussions;
	}
}
