/*
 * The panel member: read from the service's login JSON and written to and read from shared
 * preferences as JSON through saveForContext and loadForContext. Fields that any service reply may
 * change go through parseUserUpdates into a UserRecordUpdates, which then applies them with
 * updateUser, and fromJSONObj uses that same path. toJSON writes the keys fromJSONObj reads, so a
 * saved member loads back with the same values. The location is kept only in memory.
 */
package net.welnebex.android.model;

import android.content.Context;
import android.location.Location;

import net.welnebex.android.controller.JSONenabled;
import net.welnebex.android.service.UserRecordUpdates;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in panel member, as the service's login returns it, with the member's own metering
 * choices. The location is the last fix and is not saved.
 */
public class User implements JSONenabled {

	/**
	 * Used as both the preferences file name and the key of the stored JSON.
	 */
	private static final String PREFS = "user";

	private long panelMemberID;
	private String email;
	private WelneBexLicense license;
	/**
	 * Not written by toJSON, so it is null after loadForContext.
	 */
	private Location location;
	private boolean allowNetMetering;
	private boolean allowAppMetering;
	private int currentQPoint;
	private boolean needsProfileUpdate;
	private UserLanguage defaultLanguage;
	private String ideaScaleTokenUrl;

	public long getPanelMemberID() {
		return panelMemberID;
	}

	public String getEmail() {
		return email;
	}

	public WelneBexLicense getLicense() {
		return license;
	}

	public void setLicense(WelneBexLicense license) {
		this.license = license;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public boolean isAllowNetMetering() {
		return allowNetMetering;
	}

	public void setAllowNetMetering(boolean allowNetMetering) {
		this.allowNetMetering = allowNetMetering;
	}

	public boolean isAllowAppMetering() {
		return allowAppMetering;
	}

	public void setAllowAppMetering(boolean allowAppMetering) {
		this.allowAppMetering = allowAppMetering;
	}

	public int getCurrentQPoint() {
		return currentQPoint;
	}

	public void setCurrentQPoint(int currentQPoint) {
		this.currentQPoint = currentQPoint;
	}

	public boolean isNeedsProfileUpdate() {
		return needsProfileUpdate;
	}

	public void setNeedsProfileUpdate(boolean needsProfileUpdate) {
		this.needsProfileUpdate = needsProfileUpdate;
	}

	public UserLanguage getDefaultLanguage() {
		return defaultLanguage;
	}

	public void setDefaultLanguage(UserLanguage defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}

	public String getIdeaScaleTokenUrl() {
		return ideaScaleTokenUrl;
	}

	public void setIdeaScaleTokenUrl(String ideaScaleTokenUrl) {
		this.ideaScaleTokenUrl = ideaScaleTokenUrl;
	}

	/**
	 * Reads the member fields that any service response may carry into the updates.
	 */
	public static void parseUserUpdates(JSONObject json, UserRecordUpdates updates) {
		// Each field is set only when its key is present, so a reply without it leaves that part
		// of the member unchanged.
		if (json.has("currentQPointValue")) {
			updates.setCurrentQPointValue(json.optInt("currentQPointValue"));
		}
		if (json.has("needsProfileUpdate")) {
			updates.setNeedsProfileUpdate(json.optBoolean("needsProfileUpdate"));
		}
		// The license is taken only when it is a JSON object; a JSON null or any other value is
		// skipped.
		if (json.optJSONObject("license") != null) {
			WelneBexLicense license = new WelneBexLicense();
			license.fromJSONObj(json.optJSONObject("license"), "");
			updates.setLicense(license);
		}
		if (json.has("defaultLanguage")) {
			// Only the numeric id is passed on; toJSON writes the same id from defaultLanguage.
			updates.setDefaultLangId(json.optInt("defaultLanguage"));
		}
		if (json.has("ideaScaleTokenUrl")) {
			updates.setIdeaScaleTokenUrl(json.optString("ideaScaleTokenUrl"));
		}
	}

	/** Saves the member, or forgets the saved one when user is null. */
	public static void saveForContext(User user, Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString(PREFS, user == null ? null : user.toJSON()).commit();
	}

	/** The saved member, or null when none is saved. */
	public static User loadForContext(Context context) {
		String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREFS, null);
		if (json == null) {
			return null;
		}
		User user = new User();
		user.fromJSON(json, "");
		return user;
	}

	@Override
	public String toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", panelMemberID);
			json.put("email", email);
			// Putting null removes the key, so a member without a license is saved without one.
			json.put("license", license == null ? null : license.toJSONObj());
			json.put("allowNetMetering", allowNetMetering);
			json.put("allowAppMetering", allowAppMetering);
			// The key is the one parseUserUpdates reads, so the points survive a save and load.
			// For example, 120 is written as "currentQPointValue":120 and read back as 120.
			json.put("currentQPointValue", currentQPoint);
			json.put("needsProfileUpdate", needsProfileUpdate);
			json.put("defaultLanguage", defaultLanguage == null ? null : defaultLanguage.getLanguageId());
			json.put("ideaScaleTokenUrl", ideaScaleTokenUrl);
		} catch (JSONException e) {
		}
		return json.toString();
	}

	@Override
	public void fromJSON(String jsonString, String type) {
		try {
			// Unparseable text is ignored and leaves the member's fields as they were.
			fromJSONObj(new JSONObject(jsonString), type);
		} catch (JSONException e) {
		}
	}

	@Override
	public void fromJSONObj(JSONObject json, String type) {
		panelMemberID = json.optLong("panelMemberID");
		email = json.optString("email");
		// Missing metering flags read as false, and a missing id as 0.
		allowNetMetering = json.optBoolean("allowNetMetering");
		allowAppMetering = json.optBoolean("allowAppMetering");
		UserRecordUpdates updates = new UserRecordUpdates();
		// The service's and the saved JSON go through the same parsing for points, profile flag,
		// license, language and token url.
		parseUserUpdates(json, updates);
		updates.updateUser(this);
		// The license is taken straight from the updates after updateUser has run.
		license = updates.getLicense();
	}
}
