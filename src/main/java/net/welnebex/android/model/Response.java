/*
 * Carries a respondent's answer to one question: free text, chosen answer ids and optional ranks,
 * plus byte data and a content URI that are held only in memory. toJSONObj and fromJSONObj mirror
 * each other over parentId, text, ranks and answerIds, and byteData and contentUri are neither
 * written nor read. Parsing never throws: missing keys take org.json's opt defaults, and
 * unreadable array elements become 0.
 */
package net.welnebex.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.controller.JSONenabled;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Response implements JSONenabled, Serializable {
    private static final long serialVersionUID = 8725861887798747990L;
    private long parentId;
    private String text;
    private List<Long> answerIds;
    /**
     * Null means no ranks were given, and toJSONObj then omits the "ranks" key. The same holds for
     * answerIds and its "answerIds" key.
     */
    private List<Short> ranks=null;

    private StringBuilder byteData;
    private String contentUri;

    public JSONObject toJSONObj(){
        JSONObject response = new JSONObject();

        // A JSONException from put is swallowed, and the object is returned with whatever keys
        // were added before it.
        try {
            response.put("parentId", parentId);
            response.put("text", text);
            if(ranks != null){
                JSONArray ranksArry = new JSONArray(ranks);
                response.put("ranks", ranksArry);
            }
            if(answerIds != null){
                JSONArray answerIdsArry = new JSONArray(answerIds);
                response.put("answerIds", answerIdsArry);
            }


		} catch (JSONException e) {
		}

         return response;
    }

    @Override
	public String toJSON() {
    	return toJSONObj().toString();

	}

    @Override
    public void fromJSON(String jsonString, String type) {
        try {
            JSONObject response = new JSONObject(jsonString);
            fromJSONObj(response, "");
        } catch (JSONException e) {

        }
    }

    @Override
	public void fromJSONObj(JSONObject jsonObj, String type) {
        // A missing parentId gives 0 and a missing text gives the empty string.
        parentId = jsonObj.optLong("parentId");
        text = jsonObj.optString("text");

        JSONArray ranksArry = jsonObj.optJSONArray("ranks");
        // Each list is replaced only when its array is present. Otherwise the earlier ranks or
        // answerIds stay as they were.
        if (ranksArry != null) {
            ranks = new ArrayList<Short>();
            for (int i = 0; i < ranksArry.length(); i++) {
                int intRank = 0;
                try{
                    intRank = ranksArry.getInt(i);
                } catch(JSONException e){
                }
                Integer curRank = intRank;
                // Each rank is narrowed from int to short by keeping its low 16 bits, so 70000
                // becomes 4464, while values from -32768 to 32767 pass through unchanged. An
                // element that is not a number is stored as 0.
                Short rank = curRank.shortValue();
                ranks.add(rank);
            }
        }

        JSONArray ansIds = jsonObj.optJSONArray("answerIds");
        if (ansIds != null) {
            answerIds = new ArrayList<Long>();
            for (int i = 0; i < ansIds.length(); i++) {
                Long ansId = 0L;
                try{
                    // An element that cannot be read as a long is recorded as 0 rather than
                    // skipped, so the list keeps the array's length.
                    ansId = ansIds.getLong(i);
                } catch(JSONException e){
                }
                answerIds.add(ansId);
            }
        }

    }








    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<Long> getAnswerIds() {
        return answerIds;
    }

    public void setAnswerIds(List<Long> answerIds) {
        this.answerIds = answerIds;
    }

    public List<Short> getRanks() {
        return ranks;
    }

    public void setRanks(List<Short> ranks) {
        this.ranks = ranks;
    }

    /**
     * Resets only answerIds and text. parentId, ranks, the byte data and the content URI are kept.
     */
    public void clear(){
        answerIds = null;
        text = null;
    }

    public void setByteData(StringBuilder byteData) {
        this.byteData = byteData;
    }

    public StringBuilder getByteData() {
        return byteData;
    }

    public void setContentUri(String contentUri) {
        this.contentUri = contentUri;
    }

    public String getContentUri() {
        return contentUri;
    }
}
