/*
 * Turns each profile into JSON with toJSONObj, collects them in one array and posts it with the
 * current member's id to the update method. The result is always null, so only hadError tells the
 * listener whether the call worked.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.Profile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the member's edited profiles.
 */
public class SubmitProfileAsyncTask extends WelneBexAsyncTask<List<Profile>, Integer, Void> {
	private static final String METHOD_NAME = "surveyanalytics.welnebex.updateProfile";

	public SubmitProfileAsyncTask(Context context, IWelneBexAsyncTaskListener<Void> handler) {
		super(context, handler);
	}

	@Override
	protected Void doInBackground(List<Profile>... params) {
		JSONArray profiles = new JSONArray();
		// Only the first list passed to execute is sent; an empty list still posts an empty
		// profile array.
		for (Profile profile : params[0]) {
			profiles.put(profile.toJSONObj());
		}
		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", WelneBex.UM.getCurrentUser().getPanelMemberID());
			json.put("profile", profiles);
		} catch (JSONException e) {
		}
		checkNoErrors(post(METHOD_NAME, json));
		return null;
	}

	@Override
	protected void handleSuccess(Void result) {
	}

	@Override
	protected void handleError(Void result) {
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_saving_profile;
	}
}
