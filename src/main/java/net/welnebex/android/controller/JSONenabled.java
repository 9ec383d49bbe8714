package net.welnebex.android.controller;

import org.json.JSONObject;

/**
 * A model object that is written to and read from the service's JSON.
 */
public interface JSONenabled {

	String toJSON();

	void fromJSON(String jsonString, String type);

	void fromJSONObj(JSONObject jsonObj, String type);
}
