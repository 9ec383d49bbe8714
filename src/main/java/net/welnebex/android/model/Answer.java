/*
 * One answer option, with an id and a text, read from and written to the service's JSON under the
 * keys "id" and "text".
 */
package net.welnebex.android.model;

import java.io.Serializable;

import net.welnebex.android.controller.JSONenabled;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One answer option of a question.
 */
public class Answer implements JSONenabled, Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private String text;

	public long getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	/** The text shown for this answer in a list (see SelectManyQuestion, MultiSelectProfile). */
	@Override
	public String toString() {
		return text;
	}

	public JSONObject toJSONObj() {
		JSONObject answer = new JSONObject();
		try {
			answer.put("id", id);
			// A JSONException is ignored, so the returned object can lack a field.
			answer.put("text", text);
		} catch (JSONException e) {
		}
		return answer;
	}

	@Override
	public String toJSON() {
		return toJSONObj().toString();
	}

	@Override
	public void fromJSON(String jsonString, String type) {
		try {
			fromJSONObj(new JSONObject(jsonString), type);
		} catch (JSONException e) {
		}
	}

	@Override
	public void fromJSONObj(JSONObject jsonObj, String type) {
		// A missing id reads as 0 and a missing text as "", never null.
		id = jsonObj.optLong("id");
		text = jsonObj.optString("text");
	}
}
