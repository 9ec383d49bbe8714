/*
 * Models one survey section: a type code, flags, anchors and the ordered list of Question objects,
 * with JSON conversion in both directions. fromJSONObj fills the fields and passes each element of
 * "questions" to Question.fromJSONObj through loadQuestions. toJSONObj writes some of the fields
 * and each question's own JSON. copyResponseFrom carries answers from another Section onto this
 * one by question id, using a map rebuilt on every call. A section can point to a separate
 * section, and getSectionToShow picks that one over itself when it is set.
 */
package net.welnebex.android.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import net.welnebex.android.controller.JSONenabled;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Section implements JSONenabled, Serializable {


	/**
	 * Single-letter codes for the type field. isSupported compares the parsed type against them,
	 * ignoring case.
	 */
	public static final String SECTION_TYPE_RANKED_ORDER = "R";
	public static final String SECTION_TYPE_DESCRIPTION = "Q";
	public static final String SECTION_TYPE_MULTISELECT = "M";
	public static final String SECTION_TYPE_UNISELECT = "U";
	public static final String SECTION_TYPE_FREE_FORM = "T";
	public static final String SECTION_TYPE_CONSTANT_SUM = "S";
	public static final String SECTION_TYPE_GRID = "B";
	public static final String SECTION_TYPE_ETHNOGRAPHY = "L";
	public static final String SECTION_SUBTYPE_ETHNOGRAPHY_PHOTO = "B";
	public static final String SECTION_TYPE_TUBEPULSE="P";
	public static final String SECTION_TYPE_NPS = "N";

	private static final long serialVersionUID = 1L;
	public static String TAG = "Section";

	protected ArrayList<Question> questions;
	private String preprocessor;
	protected String sectionID;
	protected String subtype;
	protected String type;
	protected String title;
	protected String logic = null;
	protected boolean required = false;
	private boolean random = false;
	private boolean needToExecPreProc = true;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Requires type to be set, because getType() is dereferenced on each check. Ten type codes are
	 * declared and nine are accepted. Any case of "P" (SECTION_TYPE_TUBEPULSE) returns false, and
	 * so does any unknown code.
	 */
	public boolean isSupported() {
		if (getType().equalsIgnoreCase(SECTION_TYPE_DESCRIPTION))
			return true;
		if (getType().equalsIgnoreCase(SECTION_TYPE_UNISELECT))
			return true;
		if (getType().equalsIgnoreCase(SECTION_TYPE_MULTISELECT))
			return true;
		if (getType().equalsIgnoreCase(SECTION_TYPE_FREE_FORM))
			return true;
		if (getType().equalsIgnoreCase(SECTION_TYPE_GRID))
			return true;
		if (getType().equalsIgnoreCase(SECTION_TYPE_RANKED_ORDER))
			return true;
		if (getType().equalsIgnoreCase(SECTION_TYPE_CONSTANT_SUM))
			return true;
		if(getType().equalsIgnoreCase(SECTION_TYPE_ETHNOGRAPHY))
			return true;

		if(getType().equalsIgnoreCase(SECTION_TYPE_NPS))
			return true;

		return false;

	}

	/**
	 * Rebuilt on each copyResponseFrom, so it maps the section's current questions.
	 */
	private HashMap<Long, Question> questionsMap= null;
	private void initResponses(){
		// Keyed by question id. If two questions share an id, the later one in the list is kept.
		questionsMap = new HashMap<Long, Question>();
		for(int i = 0; i < questions.size(); i++){
			Question curQuestion = questions.get(i);
			questionsMap.put(curQuestion.getQuestionId(), curQuestion);
		}
	}

	public void copyResponseFrom(Section section){
		// Section does not override equals here, so this skips the copy only when it is given the
		// same object.
		if(this.equals(section)) return;
		initResponses();
		for(int i = 0; i<section.getQuestions().size(); i++){
			Question sourceQuestion = section.getQuestions().get(i);
			long questionId = sourceQuestion.getQuestionId();
			Response response = sourceQuestion.getResponse();
			// Source questions whose ids are absent here are ignored, and questions here that the
			// source lacks keep their own responses. For example, with ids 1 and 2 here and 2 and
			// 3 in the source, only question 2 changes. The Response object is assigned, not
			// copied, so both sections then share it.
			if(questionsMap.containsKey(questionId)){
				Question curQuestion = questionsMap.get(questionId);
				curQuestion.setResponse(response);
			}
		}
	}

	public void loadQuestions(JSONArray jsa) throws JSONException {
		int numQs = jsa.length();
		// Replaces any previous list. A bad element stops the loop and leaves the questions parsed
		// before it, and the exception goes to the catch in fromJSONObj.
		questions = new ArrayList<Question>();
		for (int i = 0; i < numQs; i++) {
			JSONObject nextQuestion = jsa.getJSONObject(i);
			Question quest = new Question();
			quest.fromJSONObj(nextQuestion, null);
			questions.add(quest);
		}
	}

	@Override
	public String toJSON() {
		return toJSONObj().toString();
	}

	/**
	 * Writes random, sectionID, type, required, subtype, both anchors and the questions. title,
	 * logic and preprocessor are read by fromJSONObj but not written here. Requires questions to
	 * be non-null, which holds only after loadQuestions or setQuestions.
	 */
	public JSONObject toJSONObj() {

		JSONObject section = new JSONObject();

		try {
			section.put("random", random);
			section.put("sectionID", sectionID);
			section.put("type", type);
			section.put("required", required);
			section.put("subtype", subtype);
			section.put("rightAnchor", rightAnchor);
			section.put("leftAnchor", leftAnchor);

			JSONArray questions = new JSONArray();

			for (int i = 0; i < this.questions.size(); i++) {
				Question question = this.questions.get(i);
				questions.put(question.toJsonObj());
			}

			section.put("questions", questions);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return section;
	}

	@Override
	public void fromJSON(String jsonString, String type) {
		try {
			JSONObject json = new JSONObject(jsonString);
			fromJSONObj(json, null);
		} catch (JSONException e) {
			Log.e(TAG, "Exception parsing " + jsonString);
        }
    }


	@Override
	public void fromJSONObj(JSONObject jsonObj, String type) {

		try {
			// Keys are read in order inside one try. A wrong-typed value, such as a non-boolean
			// "required", stops parsing there and leaves random, preprocessor and the anchors at
			// their previous values.
			if (jsonObj.has("logic")) {
				logic = jsonObj.getString("logic");
			}
			if (jsonObj.has("sectionID")) {
				sectionID = jsonObj.getString("sectionID");
			}
			if (jsonObj.has("subtype")) {
				subtype = jsonObj.getString("subtype");
			}
			if (jsonObj.has("type")) {
				this.type = jsonObj.getString("type");
			}
			if (jsonObj.has("title")) {
				title = jsonObj.getString("title");
			}
			if (jsonObj.has("questions")) {
				loadQuestions(jsonObj.getJSONArray("questions"));
			}
			if (jsonObj.has("required")) {
				required = jsonObj.getBoolean("required");
			}
			// These use opt lookups, so a missing key gives false or the empty string instead of
			// an error.
			random = jsonObj.optBoolean("random");
			preprocessor = jsonObj.optString("preprocessor");
			leftAnchor = jsonObj.optString("leftAnchor");
			rightAnchor = jsonObj.optString("rightAnchor");

		} catch (JSONException jse) {
			Log.e(TAG, "Exception parsing " + jse.toString());
		}
	}

	public boolean isRequired() {
		return required;
	}

	public String getLogic() {
		return logic;
	}

	public String getSectionID() {
		return sectionID;
	}

	public void setSectionID(String sectionID) {
		this.sectionID = sectionID;
	}

	public String getSubtype() {
		return subtype;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public ArrayList<Question> getQuestions() {
		return questions;
	}

	public void setQuestions(ArrayList<Question> questions) {
		this.questions = questions;
	}

	public boolean hasLogic() {
		return (logic != null && logic.length() > 0);
	}

	public void setRandom(boolean random) {
		this.random = random;
	}

	public boolean isRandom() {
		return random;
	}

	public void setPreprocessor(String preprocessor) {
		this.preprocessor = preprocessor;
	}

	public String getPreprocessor() {
		return preprocessor;
	}

	/**
	 * A separate section that getSectionToShow returns in place of this one while it is non-null.
	 */
	private Section randomizedSection= null;
	public void setRandomizedSection(Section randomizedSection){
		this.randomizedSection = randomizedSection;
	}

	public Section getRandomizedSection() {
		return randomizedSection;
	}

	public Section getSectionToShow(){
		return (randomizedSection != null)?randomizedSection:this;
	}

	/**
	 * needToExecPreProc starts true and changes only through this setter.
	 */
	public void setNeedToExecPreProc(boolean needs){
		needToExecPreProc = needs;
	}

	public boolean needToExecPreProc(){
		return needToExecPreProc;
	}

	private String rightAnchor;
	private String leftAnchor;

	public void setRightAnchor(String rightAnchor) {
		this.rightAnchor = rightAnchor;
	}

	public String getRightAnchor() {
		return rightAnchor;
	}

	public void setLeftAnchor(String leftAnchor) {
		this.leftAnchor = leftAnchor;
	}

	public String getLeftAnchor() {
		return leftAnchor;
	}


}
