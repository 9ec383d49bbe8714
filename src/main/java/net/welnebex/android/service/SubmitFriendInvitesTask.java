/*
 * Background task that posts a list of friend e-mail addresses, with the current user's panel
 * member id, to the inviteFriends service method. The addresses go into a JSON array under
 * emailAddressValues, in list order. The request result goes to checkNoErrors in the base task,
 * and the task returns no value, so callers learn of success only through the listener.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * Task that sends the given friend e-mail addresses to the service
 * as invitations for the current user.
 * 
 */
public class SubmitFriendInvitesTask  extends WelneBexAsyncTask<List<String>, Integer, Void>{
	private static final String TAG = "SubmitFriendInvitesTask";
	private static final String SUBMIT_FRIEND_INVITES_METHOD_NAME = "surveyanalytics.welnebex.inviteFriends";

	public SubmitFriendInvitesTask(Context context, IWelneBexAsyncTaskListener<Void> handler) {
		super(context, handler);
	}

	@Override
	protected Void doInBackground(List<String>... arg0) {
		Log.i(TAG, "SubmitFriendInvitesTask.doInBackground");

		// Only the first list passed is read; an empty list sends an empty array.
		List<String> friendEmails = arg0[0];
		User user = WelneBex.UM.getCurrentUser();

		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());

			json.put("WelneBex-Client-Version", appVersion);

			JSONArray jsonArray = new JSONArray();	

			for (int i =0; i <friendEmails.size(); i++ ){
				jsonArray.put(friendEmails.get(i));   
			}

			json.put("emailAddressValues", jsonArray);
			
		} catch (JSONException e) {
			// A JSON failure is only printed, and the request still goes out with the fields added
			// so far.
			e.printStackTrace();
		}

		String jsonString = json.toString();

		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(jsonString);
		request.setObjectPath(SUBMIT_FRIEND_INVITES_METHOD_NAME);

		// No path segments are appended; the URL is the base address, the method name and, for the
		// default service, the api key query.
		RestResult result = request.getData((String[]) null);
		
		checkNoErrors(result);
		return null;
	}

	@Override
	protected void handleSuccess(Void result) {
		Log.i(TAG, "GetRewardsTask.handleSuccess");
	}

	@Override
	protected void handleError(Void result) {
		
	}
	
	@Override
	protected int getProgressMessageId() {		
		return R.string.progress_sending_friendinvites;
	}
}
