/*
 * Builds one payload with the member id, app version, survey id and invitation id, then picks the
 * method by the number of parameters. A second argument, an Integer section index, makes it a
 * partial submit of that section alone, while a single argument sends every section plus the
 * member's location when one is known. The result is always null.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.location.Location;

import kankan.wheel.R;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the member's answers. execute(survey) is the full submit, with the member's location;
 * execute(survey, sectionIndex) sends that section only, as a partial submit.
 */
public class SubmitSurveyAsyncTask extends WelneBexAsyncTask<Object, Integer, Void> {
	private static final String SUBMIT_METHOD_NAME = "surveyanalytics.welnebex.submitSurvey";
	private static final String SUBMIT_PARTIAL_METHOD_NAME = "surveyanalytics.welnebex.submitPartialSurvey";

	public SubmitSurveyAsyncTask(Context context, IWelneBexAsyncTaskListener<Void> handler) {
		super(context, handler);
	}

	@Override
	protected Void doInBackground(Object... params) {
		Survey survey = (Survey) params[0];
		User user = WelneBex.UM.getCurrentUser();
		String methodName = SUBMIT_METHOD_NAME;
		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
			json.put("WelneBex-Client-Version", appVersion);
			json.put("surveyID", survey.getSurveyID());
			json.put("invitationID", survey.getInvitationID());
			// For example execute(survey, 2) posts to the partial method with sectionIndex 2 and
			// only the third section's JSON.
			if (params.length > 1) {
				int sectionIndex = (Integer) params[1];
				methodName = SUBMIT_PARTIAL_METHOD_NAME;
				json.put("sectionIndex", sectionIndex);
				json.put("section", survey.getSections().get(sectionIndex).toJSONObj());
			} else {
				json.put("sections", survey.toJSONObj().getJSONArray("sections"));
				Location location = user.getLocation();
				// Latitude and longitude are left out when the user has no location, rather than
				// being sent as zero.
				if (location != null) {
					json.put("latitude", location.getLatitude());
					json.put("longitude", location.getLongitude());
				}
			}
		} catch (JSONException e) {
		}
		checkNoErrors(post(methodName, json));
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
		return R.string.progress_submitting_survey;
	}
}
