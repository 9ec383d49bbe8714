/*
 * Posts a comment and returns the topic's comment list from the reply. The parameters arrive as
 * Objects and are cast in order: a User, an Integer topic id and a String text; other types fail
 * the cast on the background thread.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.model.ForumComment;
import net.welnebex.android.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a comment on a forum topic: execute(user, topicId, text). The result is the topic's
 * comments after the post.
 */
public class PostCommentTask extends WelneBexAsyncTask<Object, Integer, List<ForumComment>> {
	private static final String METHOD_NAME = "surveyanalytics.welnebex.postComment";

	public PostCommentTask(Context context, IWelneBexAsyncTaskListener<List<ForumComment>> handler) {
		super(context, handler);
	}

	@Override
	protected List<ForumComment> doInBackground(Object... params) {
		User user = (User) params[0];
		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
			json.put("topicID", (Integer) params[1]);
			json.put("comment", (String) params[2]);
		} catch (JSONException e) {
		}
		RestResult result = post(METHOD_NAME, json);
		List<ForumComment> comments = new ArrayList<ForumComment>();
		// On an error, or a reply without a comments array, the result is an empty list and never
		// null, so the listener can use it directly.
		if (checkNoErrors(result) && result.getResponse().optJSONArray("comments") != null) {
			comments = ForumComment.fromJSONArray(result.getResponse().optJSONArray("comments"));
		}
		return comments;
	}

	@Override
	protected void handleSuccess(List<ForumComment> result) {
	}

	@Override
	protected void handleError(List<ForumComment> result) {
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_posting_comment;
	}
}
