/*
 * Fetches a user's badge list on a worker thread through the shared async task base. It sends a
 * GET whose member path is built from a hash of the email, and returns a list that is empty when
 * the call fails.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Badge;
import net.welnebex.android.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBadgesTask extends WelneBexAsyncTask<User, Integer, List<Badge>> {

	private static final String TAG = "GetRewardsTask";

	private static final String METHOD_NAME_FORMAT = "services/rest/members/%s/badges";

	public GetBadgesTask(Context context,
			IWelneBexAsyncTaskListener<List<Badge>> handler) {
		super(context, handler);
	}

	@Override
	protected List<Badge> doInBackground(User... params) {
		Log.i(TAG, "GetRewardsTask.doInBackground");
		
		User user = params[0];
		// Lowercasing first makes addresses that differ only in case give the same MD5, and so the
		// same member path.
		String md5sum = Utils.getMD5(user.getEmail().toLowerCase());
		
		// For example, the hash h yields the path services/rest/members/h/badges.
		String methodName = String.format(METHOD_NAME_FORMAT, md5sum);
		JSONObject json = new JSONObject();
		try {
			json.put("WelneBex-Client-Version", this.appVersion);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String payload = json.toString();

		RestRequest req = new RestRequest();
		req.setBaseUrl("http://api.badgefarm.com/");
		// The response is read as an array, so getArrayResponse is used below in place of
		// getResponse.
		req.setResponseIsArray(true);
		req.setAction(RestAction.GET);
		req.setPayload(payload);
		req.setObjectPath(methodName);
		
		
		RestResult result = req.getData(null);

		// Stays empty unless the call succeeds and the array is present.
		List<Badge> rewards = new ArrayList<Badge>();

		if (checkNoErrors(result)) {
			JSONArray jsonObj = result.getArrayResponse();
			if (jsonObj != null) {
				rewards = Badge.fromJSONArray(jsonObj);
			}
		}

		return rewards;
	}

	@Override
	protected void handleSuccess(List<Badge> result) {
		Log.i(TAG, "GetBadgesTask.handleSuccess");
	}

	@Override
	protected void handleError(List<Badge> result) {
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_loading_badges;
	}
}
