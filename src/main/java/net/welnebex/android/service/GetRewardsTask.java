/*
 * Loads the member's rewards with a POST call that carries the member id and client version, and
 * returns them as a list. The reply's "rewards" array is parsed by Reward.fromJSONArray. A failed
 * call, a missing key or a parse error each give an empty list, so the task never returns null.
 * Results reach callers through the handler given to the base class, because handleSuccess only
 * logs and handleError does nothing.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.model.Reward;
import net.welnebex.android.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class GetRewardsTask extends WelneBexAsyncTask<User, Integer, List<Reward>> {
    private static final String TAG = "GetRewardsTask";
    private static final String GET_REWARDS_METHOD_NAME = "surveyanalytics.welnebex.rewards";

    public GetRewardsTask(Context context, IWelneBexAsyncTaskListener<List<Reward>> handler) {
        super(context, handler);
    }

    @Override
    protected List<Reward> doInBackground(User... params) {
        Log.i(TAG, "GetRewardsTask.doInBackground");
        // Only the first User is read.
        final User user = params[0];

        JSONObject json = new JSONObject();
        try {
            json.put("panelMemberID", user.getPanelMemberID());
            json.put("WelneBex-Client-Version", appVersion);
        } catch (JSONException e) {
            // The request is still sent even if building the payload failed, carrying whatever
            // fields were added before the error.
            e.printStackTrace();
        }
        String jsonString = json.toString();

        RestRequest request = new RestRequest();
        request.setAction(RestAction.POST);
        request.setPayload(jsonString);
        request.setObjectPath(GET_REWARDS_METHOD_NAME);

        RestResult result = request.getData(null);

        // The default empty list is what callers get whenever parsing does not replace it.
        List<Reward> rewards = new ArrayList<Reward>();

        if (checkNoErrors(result)) {
            JSONObject jsonObj = result.getResponse();
            if (jsonObj != null && jsonObj.has("rewards")) {
                try {
                    rewards = Reward.fromJSONArray(jsonObj.getJSONArray("rewards"));
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }

        return rewards;
    }

    @Override
    protected void handleSuccess(List<Reward> result) {
        Log.i(TAG, "GetRewardsTask.handleSuccess");
    }

    @Override
    protected void handleError(List<Reward> result) {

    }

    @Override
    protected int getProgressMessageId() {
        // The string resource id used as the progress message while rewards load.
        return R.string.progress_loading_rewards;
    }
}
