/*
 * A single forum comment built from the service's JSON. fromJSONArray makes the list, and the date
 * is formatted the same way as for topics.
 */
package net.welnebex.android.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A comment on a forum topic.
 */
public class ForumComment {

	private final String sourceName;
	private final String text;
	private final long creationDate;

	private ForumComment(JSONObject json) {
		sourceName = json.optString("sourceName");
		text = json.optString("text");
		// A missing creationDate reads as 0, which is then formatted as the start of 1970 in local
		// time.
		creationDate = json.optLong("creationDate");
	}

	public String getSourceName() {
		return sourceName;
	}

	public String getText() {
		return text;
	}

	public String getFormatedCreationDate() {
		// Uses ForumTopic's "yyyy-MM-dd HH:mm" format in the device's time zone.
		return ForumTopic.formatDate(creationDate);
	}

	/** Entries that are not objects are skipped. */
	public static List<ForumComment> fromJSONArray(JSONArray array) {
		List<ForumComment> comments = new ArrayList<ForumComment>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			if (json != null) comments.add(new ForumComment(json));
		}
		return comments;
	}
}
