/*
 * Fetches the game links for a panel member with a POST of the member id, turns the reply's
 * gameLinks array into GameLink objects and returns an empty list on any failure.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.model.GameLink;
import net.welnebex.android.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class GetGameLinksTask extends WelneBexAsyncTask<User, Integer, List<GameLink>> {

	private static final String TAG = "GetRewardsTask";

	private static final String GET_GAMELINKS_METHOD_NAME = "surveyanalytics.welnebex.gameLinks";

	public GetGameLinksTask(Context context,
			IWelneBexAsyncTaskListener<List<GameLink>> handler) {
		super(context, handler);
	}

	@Override
	protected List<GameLink> doInBackground(User... params) {
		Log.i(TAG, "GetGameLinksTask.doInBackground");
		
		// Only the first User argument is read.
		User user = params[0];

		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
		} catch (JSONException e) {
			// A failed put is only printed; the request still goes out with whatever the JSON
			// held.
			e.printStackTrace();
		}

		String payload = json.toString();

		RestRequest req = new RestRequest();
		req.setAction(RestAction.POST);
		req.setPayload(payload);
		req.setObjectPath(GET_GAMELINKS_METHOD_NAME);

		RestResult result = req.getData(null);

		// The list stays empty when the call errors or the response is null or has no gameLinks
		// key; a JSON error is logged and also leaves it empty.
		List<GameLink> rewards = new ArrayList<GameLink>();

		if (checkNoErrors(result)) {
			JSONObject jsonObj = result.getResponse();
			if (jsonObj != null) {
				try {
					if (jsonObj.has("gameLinks")) {
						rewards = GameLink
								.fromJSONArray(jsonObj
										.getJSONArray("gameLinks"));
					}
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
				}
			}
		}

		return rewards;
	}

	@Override
	protected void handleSuccess(List<GameLink> result) {
		Log.i(TAG, "GetRewardsTask.handleSuccess");
	}

	@Override
	protected void handleError(List<GameLink> result) {
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_loading_games;
	}

}
