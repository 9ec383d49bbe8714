package net.welnebex.android.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A panel (community) of the service: one the member belongs to, or a public one to join.
 */
public class Panel {

	private long id;
	private String name;
	private String listLogo;
	private boolean isPublic;

	public void fromJSONObj(JSONObject json, String type) {
		id = json.optLong("id");
		name = json.optString("name");
		listLogo = json.optString("listLogo");
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getListLogo() {
		return listLogo;
	}

	public boolean isPublic() {
		return isPublic;
	}

	/** Entries that are not objects are skipped. */
	public static List<Panel> fromJSONArray(JSONArray array, boolean isPublic) {
		List<Panel> panels = new ArrayList<Panel>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			if (json != null) {
				Panel panel = new Panel();
				panel.fromJSONObj(json, null);
				panel.isPublic = isPublic;
				panels.add(panel);
			}
		}
		return panels;
	}
}
