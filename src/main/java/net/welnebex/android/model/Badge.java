package net.welnebex.android.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A badge the member earned, as the badge service lists it.
 */
public class Badge {

	private final String name;
	private final String description;
	private final String imageUrl;

	private Badge(JSONObject json) {
		name = json.optString("name");
		description = json.optString("description");
		imageUrl = json.optString("imageUrl");
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	/** Entries that are not objects are skipped. */
	public static List<Badge> fromJSONArray(JSONArray array) {
		List<Badge> badges = new ArrayList<Badge>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			if (json != null) badges.add(new Badge(json));
		}
		return badges;
	}
}
