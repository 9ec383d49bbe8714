package net.welnebex.android.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One option of a select-one or multi-select profile.
 */
public class ProfileAnswer implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long id;
	private final String text;

	public ProfileAnswer(JSONObject json) {
		id = json.optLong("id");
		text = json.optString("text");
	}

	public long getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	/** The text shown for this option in a list. */
	@Override
	public String toString() {
		return text;
	}
}
