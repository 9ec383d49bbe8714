package net.welnebex.android.model;

import org.json.JSONObject;

/**
 * The panel's news feed: where it is, and the HTML made from it once downloaded.
 */
public class RSS {

	private String url;
	private String html;

	public void fromJSONObj(JSONObject json, String type) {
		url = json.optString("url");
	}

	public String getUrl() {
		return url;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}
}
