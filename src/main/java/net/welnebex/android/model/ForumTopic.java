package net.welnebex.android.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A forum topic. It is passed to ForumComments as an intent extra, hence Serializable.
 */
public class ForumTopic implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int id;
	private final String title;
	private final String text;
	private final String author;
	private final long creationDate;

	private ForumTopic(JSONObject json) {
		id = json.optInt("id");
		title = json.optString("title");
		text = json.optString("text");
		author = json.optString("author");
		creationDate = json.optLong("creationDate");
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getAuthor() {
		return author;
	}

	/** The creation time, sent as milliseconds since 1970, as "yyyy-MM-dd HH:mm". */
	public String getFormatedCreationDate() {
		return formatDate(creationDate);
	}

	static String formatDate(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}

	/** Entries that are not objects are skipped. */
	public static List<ForumTopic> fromJSONArray(JSONArray array) {
		List<ForumTopic> topics = new ArrayList<ForumTopic>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			if (json != null) topics.add(new ForumTopic(json));
		}
		return topics;
	}
}
