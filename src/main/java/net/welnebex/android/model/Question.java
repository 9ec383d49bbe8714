/*
 * Holds one survey question: its id, its text, its answer choices and the respondent's Response,
 * and converts all of them to and from org.json objects. Parsing enters through fromJSON or
 * fromJSONObj. It hands the "answers" array to loadAnswers and a nested "response" object to a
 * fresh Response, and toJsonObj walks the same parts in reverse. JSON errors are logged or printed
 * and are not thrown from these three methods, so a half-parsed object keeps whatever fields were
 * set before the failure.
 */
package net.welnebex.android.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.controller.JSONenabled;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Question implements JSONenabled, Serializable {
	private static final long serialVersionUID = 1L;
	public static String TAG = "Question";

    protected long questionId;
    protected String questionText;
    protected List<Answer> answers = new ArrayList<Answer>();
    /**
     * Starts non-null, so callers get a Response before any JSON is loaded. fromJSONObj replaces
     * it only when the input carries a "response" object.
     */
    private Response response = new Response();




    public Question(){

    }

    public String toJSON() {
    	return toJsonObj().toString();
    }

    public JSONObject toJsonObj() {
        JSONObject question = new JSONObject();

        try {
            question.put("id", questionId);
            question.put("text", questionText);
            // The response is written as a nested object built by Response.toJSONObj, so it
            // round-trips through the "response" branch of fromJSONObj.
            question.put("response", response == null ? null : response.toJSONObj());

            JSONArray answers = new JSONArray();
            for (int i = 0; i < this.answers.size(); i++) {
                Answer answer = this.answers.get(i);
                answers.put(answer.toJSONObj());
            }

            question.put("answers", answers);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return question;
    }


    /**
     * The type argument is ignored, and parsing always proceeds with a null type.
     */
    public void fromJSON(String jsonString, String type) {
        try {
            JSONObject json = new JSONObject(jsonString);
            fromJSONObj(json, null);
        } catch (JSONException e) {
            Log.e(TAG, "Exception parsing " + jsonString);
        }
    }


    public void loadAnswers(JSONArray jsa) throws JSONException {
        int numAs = jsa.length();
        // The list is replaced before parsing, so a failing element leaves only the answers parsed
        // before it, and the exception reaches the catch in fromJSONObj.
        answers = new ArrayList<Answer>();
        for (int i = 0; i < numAs; i++) {
            JSONObject nextAnswer = jsa.getJSONObject(i);
            Answer ans = new Answer();
            ans.fromJSONObj(nextAnswer, null);
            answers.add(ans);
        }
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    public long getQuestionId() {
        return questionId;
    }

    public void setQuestionId(long questionId) {
        this.questionId = questionId;
    }

    public String getQuestionText() {
        return questionText;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    public void setResponse(Response response){
        this.response = response;
    }
    public Response getResponse(){
        return response;
    }


	@Override
	public void fromJSONObj(JSONObject jsonObj, String type) {

		try {
			// A missing id is only logged, and questionId keeps its previous value, which is 0 for
			// a new object.
			if (jsonObj.has("id")) {
				questionId = jsonObj.getLong("id");
			} else {
				Log.e(TAG, "Missing ID");
			}
			// Both keys can fill the question text. "text" is checked second, so when both are
			// present its value wins.
			if(jsonObj.has("topcStarterVw")){
				questionText = jsonObj.getString("topcStarterVw");
			}
			if(jsonObj.has("text")){
				questionText = jsonObj.getString("text");
			}
			if (jsonObj.has("answers")) {
				loadAnswers(jsonObj.getJSONArray("answers"));
			}

            JSONObject respJson = jsonObj.optJSONObject("response");
            if(respJson != null){
                Response res = new Response();
                res.fromJSONObj(respJson, "");
                response = res;
            }

		} catch (JSONException jse) {
			Log.e(TAG, "Exception loading question: " + jse);
		}
	}

}
