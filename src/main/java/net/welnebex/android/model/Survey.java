/*
 * Top-level survey model: metadata such as ids, URLs, titles and point value, plus the ordered
 * list of Section objects. fromJSONObj records the raw JSON text, fills the fields that are
 * present and builds sections through loadSurveySections, each Section in turn building its
 * questions. fromJSONArray repeats this for a list of surveys. getResponse later walks sections
 * and questions to gather the answers held in each Question's Response into one flat JSON array.
 * toJSONObj writes the metadata and each section's JSON back out.
 */
package net.welnebex.android.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.WelneBex;
import net.welnebex.android.Utils;
import net.welnebex.android.controller.JSONenabled;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Survey implements JSONenabled, Serializable {

	private static final long serialVersionUID = 1L;
	public static String TAG = "Survey";
	protected long surveyID;
	protected long invitationID;
	protected String logoURL;
	protected String reportURL;
	/**
	 * Starts as the empty string rather than null, so getSurveyURL and toJSONObj give "" when no
	 * "surveyURL" key was parsed.
	 */
	private String surveyURL = "";
	protected long pointValue;
	protected String title;
	protected String subtitle;
	/**
	 * The JSON text last passed to fromJSONObj, which toString returns. It is null until a parse
	 * happens.
	 */
	protected String originalString;

	List<Section> sections = new ArrayList<Section>();

	protected boolean isHistory = false;
	protected String logic = null;

	public long getSurveyID() {
		return surveyID;
	}

	public boolean isHistory() {
		return isHistory;
	}

	public String getLogoURL() {
		return logoURL;
	}

	public String getReportURL() {
		return reportURL;
	}

	public String getLogic() {
		return logic;
	}

	public void setLogoURL(String nLogo) {
		logoURL = nLogo;
	}

	public void setReportURL(String nReport) {
		reportURL = nReport;
	}

	public void setLogic(String logic) {
		this.logic = logic;
	}

	public void setSurveyID(long surveyID) {
		this.surveyID = surveyID;
	}

	public void setHistory(boolean isHistory) {
		this.isHistory = isHistory;
	}

	public List<Section> getSections() {
		return sections;
	}

	public long getInvitationID() {
		return invitationID;
	}

	public void setInvitationID(long inviteId) {
		invitationID = inviteId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public long getPointValue() {
		return pointValue;
	}

	public void setPointValue(long pointValue) {
		this.pointValue = pointValue;
	}

    public void setOriginalString(String originalString){
        this.originalString = originalString;
    }
    public String getOriginalString(){
        return originalString;
    }

	public void setSurveyURL(String surveyURL) {
		this.surveyURL = surveyURL;
	}

	public String getSurveyURL() {
		return surveyURL;
	}

	/**
	 * sections stays empty if the parsed JSON had no "sections" key.
	 */
	public boolean hasLogic() {
		// True when the survey's own logic is non-empty or when any section reports logic. For
		// example, a null survey logic with one section whose logic is "x" still gives true.
		if (logic != null && logic.length() > 0)
			return true;

		for (int i = 0; i < sections.size(); i++) {
			if (sections.get(i).hasLogic())
				return true;
		}

		return false;
	}

	@Override
	public String toJSON() {
		return toJSONObj().toString();
	}

	/**
	 * Writes the survey id as "id" and the point value as "qPointValue", the names fromJSONObj
	 * reads. isHistory and originalString are not written. A JSONException from put is swallowed,
	 * and the partly filled object is returned.
	 */
	public JSONObject toJSONObj() {

		JSONObject survey = new JSONObject();

		try {
			survey.put("id", surveyID);
			survey.put("invitationID", invitationID);
			survey.put("logoURL", logoURL);
			survey.put("reportURL", reportURL);
			survey.put("logic", logic);
			survey.put("surveyURL", surveyURL);
			survey.put("title", title);
			survey.put("subtitle", subtitle);
			survey.put("qPointValue", pointValue);

			JSONArray sects = new JSONArray();

			for (int i = 0; i < sections.size(); i++) {
				Section section = sections.get(i);
				sects.put(section.toJSONObj());
			}

			survey.put("sections", sects);
		} catch (JSONException e) {

		}

		return survey;
	}


    @Override
    public String toString(){
        return originalString;
    }

    /**
     * Builds one object per answer given: a free-form question's text, or each answer id of a
     * question. For example, answerIds [5, 9] give two entries. Returns null if a JSONException
     * occurs.
     */
    public JSONArray getResponse(){
		WelneBex.UM.getCurrentUser();

        JSONArray jsonArray = new JSONArray();
        try{
            for(int si = 0; si < this.getSections().size(); si++){
                Section s = this.getSections().get(si);

                for(int qi = 0; qi < s.getQuestions().size(); qi++){
                    Question q = s.getQuestions().get(qi);
                    Response response = q.getResponse();
                    // Requires every section to have a type and every question a non-null
                    // Response. A free-form question contributes only when its text is non-empty.
                    // It is sent with the id of its first answer, so it needs at least one answer.
                    if(s.getType().equalsIgnoreCase(Section.SECTION_TYPE_FREE_FORM)){
                        if(!Utils.stringIsNullOrEmpty(response.getText())){
                            JSONObject inner = new JSONObject();
                            inner.put("questionID",q.getQuestionId());
                            // The text goes under "topcStarterVw", a key that Question.fromJSONObj
                            // also accepts as question text.
                            inner.put("topcStarterVw", response.getText());
                            inner.put("answerID", q.getAnswers().get(0).getId());
                            jsonArray.put(inner);
                        }
                    } else {
                        // Other section types add one entry per answer id. A null or empty
                        // answerIds list adds nothing.
                        if(response.getAnswerIds() != null){
                            for(int ai = 0; ai < response.getAnswerIds().size(); ai++){
                                JSONObject inner = new JSONObject();
                                inner.put("answerID", response.getAnswerIds().get(ai));
                                inner.put("questionID",q.getQuestionId());
                                jsonArray.put(inner);
                            }
                        }
                    }
                }
            }

            return jsonArray;
        } catch(JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
	public void fromJSON(String jsonString, String type) {
        try {
            JSONObject json = new JSONObject(jsonString);
            fromJSONObj(json, type);
        } catch (JSONException e) {
        	Log.e(TAG, "Eception parsing " + jsonString);
        }
    }

	public void loadSurveySections(JSONArray jsa) throws JSONException {
		int numSections = jsa.length();
		// Replaces the list before parsing. A bad element stops the loop, and its exception
		// reaches the catch in fromJSONObj, leaving the sections parsed so far.
		sections = new ArrayList<Section>();
		for (int i = 0; i < numSections; i++) {
			JSONObject nextSurveySection = jsa.getJSONObject(i);
			Section sec = new Section();
			sec.fromJSONObj(nextSurveySection, null);
			sections.add(sec);
		}
	}
	@Override
	public void fromJSONObj(JSONObject jsonObj, String type) {
		try {

            // Stored before any field is read, so toString returns the input text even when later
            // parsing fails.
            originalString = jsonObj.toString();

			if (jsonObj.has("title")) {
				setTitle(jsonObj.getString("title"));
			}
			if (jsonObj.has("logoURL")) {
				setLogoURL(jsonObj.getString("logoURL"));
			}
			if (jsonObj.has("reportURL")) {
				setReportURL(jsonObj.getString("reportURL"));
			}
			if (jsonObj.has("invitationID")) {
				setInvitationID(jsonObj.getLong("invitationID"));
			}

			if (jsonObj.has("qPointValue")) {
				setPointValue(jsonObj.getLong("qPointValue"));
			}

			if (jsonObj.has("id")) {
				setSurveyID(jsonObj.getLong("id"));
			}
			if (jsonObj.has("subtitle")) {
				setSubtitle(jsonObj.getString("subtitle"));
			}
			if (jsonObj.has("logic")) {
				setLogic(jsonObj.getString("logic"));
			}
			if (jsonObj.has("surveyURL")) {
				setSurveyURL(jsonObj.getString("surveyURL"));
			}
			if (jsonObj.has("sections")) {
				loadSurveySections(jsonObj.getJSONArray("sections"));
			}

			// Only the exact type "history" marks the survey as history. Any other value,
			// including null, clears the flag.
			if ("history".equals(type))
				setHistory(true);
			else
				setHistory(false);
		} catch (JSONException jse) {
			Log.e(TAG, "Eception parsing " + jse);
		}
	}

    /**
     * Each element is parsed on its own. One that is not a JSON object is logged and skipped, so
     * the result can be shorter than the array. Field errors inside a survey are logged by
     * fromJSONObj, and the partly filled survey is still added.
     */
    public static List<Survey> fromJSONArray(JSONArray jarray, String type) {
        int numSurveys = jarray.length();

        ArrayList<Survey> surveys = new ArrayList<Survey>();

        for (int i = 0; i < numSurveys; i++) {
            try {
                JSONObject nextSurveyJO = jarray.getJSONObject(i);

                Survey nextSurvey = new Survey();
                nextSurvey.fromJSONObj(nextSurveyJO, type);
                surveys.add(nextSurvey);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }

        // The count logged is the array length, not the number of surveys added.
        Log.i(TAG, numSurveys + " surveys loaded");

        return surveys;
    }

}
