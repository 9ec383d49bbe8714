/*
 * Loads the forum topics for a member with a POST call that sends only the member id. The "topics"
 * array in the reply is parsed by ForumTopic.fromJSONArray into a list. A failed call, a missing
 * key or a parse error each give an empty list; null comes back only when the request JSON cannot
 * be built. Results reach callers through the handler given to the base class, since both handle
 * methods are empty.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.model.ForumTopic;
import net.welnebex.android.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTopicsTask extends WelneBexAsyncTask<User, Integer, List<ForumTopic>> {
    private static final String TAG = "GetTopicsTask";
    private static final String GET_TOPICS_METHOD_NAME = "surveyanalytics.welnebex.getTopics";

    /**
     * One constant serves both the presence check and the read, so the two cannot drift apart.
     */
    private static final String TOPICS_KEY = "topics";

    public GetTopicsTask(Context context, WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<ForumTopic>> handler) {
        super(context, handler);
    }

    @Override
    protected List<ForumTopic> doInBackground(User... params) {
        final User user = params[0];

        JSONObject json = new JSONObject();
        try {
            json.put("panelMemberID", user.getPanelMemberID());
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns null before any network call, unlike the empty list given for response
            // problems.
            return null;
        }

        String jsonString = json.toString();

        RestRequest request = new RestRequest();
        request.setAction(RestAction.POST);
        request.setPayload(jsonString);
        request.setObjectPath(GET_TOPICS_METHOD_NAME);

        RestResult result = request.getData(null);

        List<ForumTopic> topics = new ArrayList<ForumTopic>();

        if (checkNoErrors(result)) {
            JSONObject jsonObj = result.getResponse();
            if (jsonObj != null && jsonObj.has(TOPICS_KEY)) {
                try {
                    JSONArray topicArray = jsonObj.getJSONArray(TOPICS_KEY);

                    // A parse failure keeps the empty list without logging anything.
                    topics = ForumTopic.fromJSONArray(topicArray);
                } catch (JSONException e) {

                }
            }
        }

        return topics;
    }

    @Override
    protected int getProgressMessageId() {
        // The string resource id used as the progress message while topics load.
        return R.string.progress_loading_topics;
    }

    @Override
    protected void handleSuccess(List<ForumTopic> result) {

    }

    @Override
    protected void handleError(List<ForumTopic> result) {

    }
}
