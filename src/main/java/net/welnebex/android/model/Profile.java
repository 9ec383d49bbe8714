/*
 * A profile question parsed from the service's JSON, with its id, type code, name, text value,
 * answer options and a Response holding the chosen answer ids. Screens read the type to pick an
 * editor and the icon, and change value or the response. toJSONObj sends back only id, value and
 * response.
 */
package net.welnebex.android.model;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One profile question of the member, with its type, its current value and, for the select types,
 * its options and the chosen ones.
 */
public class Profile {

	/**
	 * Type codes as the service sends them in "type"; any other code is handled like input.
	 */
	public static final long PROFILE_TYPE_INPUT = 1;
	public static final long PROFILE_TYPE_DATE = 2;
	public static final long PROFILE_TYPE_SELECTONE = 3;
	public static final long PROFILE_TYPE_SINGLE_LINE_TEXT = 4;
	public static final long PROFILE_TYPE_MULTI_LINE_TEXT = 5;
	public static final long PROFILE_TYPE_MULTI_SELECT = 6;
	public static final long PROFILE_TYPE_CA_ZIPCODE = 7;
	public static final long PROFILE_TYPE_NUMERIC = 8;

	private long id;
	private long type;
	private String name;
	private String value;
	private List<ProfileAnswer> answers = new ArrayList<ProfileAnswer>();
	private Response response = new Response();

	public long getType() {
		return type;
	}

	/** The icon shown beside the profile question. */
	public int getImageResourceId() {
		// Date gets its own icon, both select types share one, and every other type gets the input
		// icon.
		if (type == PROFILE_TYPE_DATE) {
			return R.drawable.profiledate;
		} else if (type == PROFILE_TYPE_SELECTONE || type == PROFILE_TYPE_MULTI_SELECT) {
			return R.drawable.profileselectone;
		}
		return R.drawable.profileinput;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public List<ProfileAnswer> getAnswers() {
		return answers;
	}

	public Response getResponse() {
		return response;
	}

	/** A select-one answer is kept as the response's only answer id; null clears it. */
	public void setSelectedAnswer(ProfileAnswer answer) {
		// Clearing first makes this a replace, so a select-one never keeps an earlier choice.
		response.clear();
		if (answer != null) {
			List<Long> ids = new ArrayList<Long>();
			ids.add(answer.getId());
			response.setAnswerIds(ids);
		}
	}

	/** What SubmitProfileAsyncTask sends for this profile. */
	public JSONObject toJSONObj() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("value", value);
			json.put("response", response.toJSONObj());
		} catch (JSONException e) {
		}
		return json;
	}

	/** Entries that are not objects are skipped. */
	public static List<Profile> fromJSONArray(JSONArray array) {
		List<Profile> profiles = new ArrayList<Profile>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			if (json == null) continue;
			Profile profile = new Profile();
			profile.id = json.optLong("id");
			profile.type = json.optLong("type");
			profile.name = json.optString("name");
			// optString would turn a JSON null into the text "null", so isNull keeps it as Java
			// null.
			profile.value = json.isNull("value") ? null : json.optString("value");
			JSONArray answers = json.optJSONArray("answers");
			// The answers != null test lets a profile without an "answers" array end up with no
			// options.
			for (int j = 0; answers != null && j < answers.length(); j++) {
				ProfileAnswer answer = new ProfileAnswer();
				answer.fromJSONObj(answers.optJSONObject(j), null);
				profile.answers.add(answer);
			}
			// Without a "response" object, the profile keeps its empty Response.
			if (json.optJSONObject("response") != null) {
				profile.response.fromJSONObj(json.optJSONObject("response"), "");
			}
			profiles.add(profile);
		}
		return profiles;
	}
}
