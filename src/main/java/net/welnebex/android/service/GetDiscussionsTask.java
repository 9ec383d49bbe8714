/*
 * Loads the forum discussions for a panel member by POSTing the member id and converting the
 * reply's discussionsJSON array into ForumDiscussion objects.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.model.ForumDiscussion;
import net.welnebex.android.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDiscussionsTask extends WelneBexAsyncTask<User, Integer, List<ForumDiscussion>> {
	
	private static final String TAG = "GetDiscussionsTask";
	
	private static final String GET_DISCUSSION_METHOD_NAME = "surveyanalytics.welnebex.getDiscussions";
	private static final String DISCUSSION_KEY = "discussionsJSON";
	
	public GetDiscussionsTask(
			Context context,
			IWelneBexAsyncTaskListener<List<ForumDiscussion>> handler) {
		super(context, handler);
	}

	@Override
	protected List<ForumDiscussion> doInBackground(User... params) {
		
		// Only the first User argument is read; any further arguments are ignored.
		User user = params[0];
		
		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
		} catch (JSONException e) {
			e.printStackTrace();
			// Null here means the payload could not be built and no request was sent, unlike the
			// empty list returned when the request or parsing fails.
			return null;
		}
		String payload = json.toString();

		RestRequest req = new RestRequest();
		req.setAction(RestAction.POST);
		req.setPayload(payload);
		// Sent as a POST whose object path names the remote method.
		req.setObjectPath(GET_DISCUSSION_METHOD_NAME);

		RestResult result = req.getData(null);
		
		// Default result, kept when the call reports an error, the response is null, the key is
		// missing or the array cannot be read.
		List<ForumDiscussion> discussions = new ArrayList<ForumDiscussion>();

		if (checkNoErrors(result)) {
			JSONObject jsonObj = result.getResponse();
			if (jsonObj != null && jsonObj.has(DISCUSSION_KEY)) {

				try {
					JSONArray discussionsArray = jsonObj.getJSONArray(DISCUSSION_KEY);
					discussions = ForumDiscussion.fromJSONArray(discussionsArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return discussions;
	}
	
	@Override
	protected int getProgressMessageId() {
		return R.string.progress_loading_discussions;
	}

	@Override
	protected void handleSuccess(List<ForumDiscussion> result) {
	}

	@Override
	protected void handleError(List<ForumDiscussion> result) {		
	}	
}
