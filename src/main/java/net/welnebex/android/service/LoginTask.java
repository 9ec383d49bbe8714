/*
 * Sends the email, password and app version to the login method and, when the reply has no error
 * and carries a member object, builds a User from it; otherwise the result is null.
 */
package net.welnebex.android.service;

import android.content.Context;

import kankan.wheel.R;

import net.welnebex.android.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs a member in: execute(email, password). The result is the member, or null on an error.
 */
public class LoginTask extends WelneBexAsyncTask<String, Integer, User> {
	private static final String METHOD_NAME = "surveyanalytics.welnebex.login";

	public LoginTask(Context context, IWelneBexAsyncTaskListener<User> handler) {
		super(context, handler);
	}

	@Override
	protected User doInBackground(String... params) {
		JSONObject json = new JSONObject();
		try {
			json.put("email", params[0]);
			json.put("password", params[1]);
			json.put("WelneBex-Client-Version", appVersion);
		} catch (JSONException e) {
		}
		RestResult result = post(METHOD_NAME, json);
		// A reply without a member object gives null even though no error is recorded, so the
		// listener then gets null with hadError false.
		if (!checkNoErrors(result) || result.getResponse().optJSONObject("member") == null) {
			return null;
		}
		User user = new User();
		user.fromJSONObj(result.getResponse().optJSONObject("member"), "");
		return user;
	}

	@Override
	protected void handleSuccess(User result) {
	}

	@Override
	protected void handleError(User result) {
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_generic_message;
	}
}
