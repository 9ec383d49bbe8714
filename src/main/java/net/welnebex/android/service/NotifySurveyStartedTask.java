/*
 * Posts the member id, survey id and invitation id to the survey-started method. The constructor
 * passes no listener and getProgressMessageId returns 0, so no dialog is shown and no one is told
 * of completion, though an error still shows a toast.
 */
package net.welnebex.android.service;

import android.content.Context;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.Survey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the service that the member started a survey.
 */
public class NotifySurveyStartedTask extends WelneBexAsyncTask<Survey, Integer, Void> {
	private static final String METHOD_NAME = "surveyanalytics.welnebex.surveyStarted";

	public NotifySurveyStartedTask(Context context) {
		super(context, null);
	}

	@Override
	protected Void doInBackground(Survey... params) {
		Survey survey = params[0];
		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", WelneBex.UM.getCurrentUser().getPanelMemberID());
			json.put("surveyID", survey.getSurveyID());
			json.put("invitationID", survey.getInvitationID());
		} catch (JSONException e) {
		}
		// The reply is checked so that an error is recorded for onPostExecute and any member
		// fields it carries are applied to the current user.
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
		return 0;
	}
}
