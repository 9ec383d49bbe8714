/*
 * Loads the forum comments of one topic for a panel member by POSTing the member and topic ids and
 * turning the reply's comments array into ForumComment objects. The list is empty when the call
 * fails or the key is missing, and null only when the payload cannot be built.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.model.ForumComment;
import net.welnebex.android.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCommentsTask extends WelneBexAsyncTask<Object, Integer, List<ForumComment>> {
	
	private static final String TAG = "Get comments";
	
	private static final String GET_COMMENTS_METHOD_NAME = "surveyanalytics.welnebex.getComments";
	private static final String COMMENTS_KEY = "comments";

	
	public GetCommentsTask(
			Context context,
			IWelneBexAsyncTaskListener<List<ForumComment>> handler) {
		super(context, handler);
	}

	@Override
	protected List<ForumComment> doInBackground(Object... params) {
		
		// Callers must pass the User first and the topic id as an Integer second; other types fail
		// these casts.
		User user = (User)params[0];
		int topicID = (Integer)params[1];
		
		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
			json.put("topicID", topicID);
		} catch (JSONException e) {
			e.printStackTrace();
			// Returning null here, in place of the empty list used below, separates a payload that
			// could not be built from a request that failed.
			return null;
		
		}

		String payload = json.toString();
		RestRequest req = new RestRequest();
		req.setAction(RestAction.POST);
		req.setPayload(payload);
		req.setObjectPath(GET_COMMENTS_METHOD_NAME);

		RestResult result = req.getData(null);
		
		List<ForumComment> comments = new ArrayList<ForumComment>();

		if (checkNoErrors(result)) {
			JSONObject jsonObj = result.getResponse();
			// A reply without the comments key leaves the empty list, as does a JSON error while
			// converting the array.
			if (jsonObj != null && jsonObj.has(COMMENTS_KEY)) {

				try {
					JSONArray commentsArray = jsonObj.getJSONArray(COMMENTS_KEY);
					comments = ForumComment.fromJSONArray(commentsArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return comments;
	}
	
	@Override
	protected int getProgressMessageId() {
		return R.string.progress_loading_comments;
	}

	@Override
	protected void handleSuccess(List<ForumComment> result) {
	}

	@Override
	protected void handleError(List<ForumComment> result) {		
	}	
}
