/*
 * Asks the service to add the member to a panel, either a public one by id or a private one by
 * reward code. The constructor requires at least one of the two, and a non-empty reward code takes
 * precedence. doInBackground returns nothing, and checkNoErrors is the only handling of the
 * response. The progress message and the payload both follow the same choice of reward code over
 * panel id.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import junit.framework.Assert;

import kankan.wheel.R;

import net.welnebex.android.Utils;
import net.welnebex.android.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinPanelTask extends WelneBexAsyncTask<User, Integer, Void> {
    private static final String TAG = "JoinPanelTask";
    private static final String METHOD_NAME = "surveyanalytics.welnebex.joinPanel";

    /**
     * Marks that no public panel id was given; the constructor refuses it unless a reward code is
     * supplied.
     */
    public static final long INVALID_PANEL_ID = -1;

    private long panelId = INVALID_PANEL_ID;
    private String rewardCode = null;

    public JoinPanelTask(Context context, IWelneBexAsyncTaskListener<Void> handler, String reward, long panelId) {
        super(context, handler);

        // Throws AssertionFailedError when the reward is null or empty and panelId equals
        // INVALID_PANEL_ID.
        Assert.assertEquals(true, !Utils.stringIsNullOrEmpty(reward) || panelId != INVALID_PANEL_ID);
        this.panelId = panelId;
        this.rewardCode = reward;
    }

    @Override
    protected Void doInBackground(User... params) {
        Log.i(TAG, "JoinPanelTask.doInBackground");
        final User user = params[0];

        JSONObject json = new JSONObject();
        try {
            json.put("panelMemberID", user.getPanelMemberID());
            json.put("WelneBex-Client-Version", appVersion);
            // With a reward code such as "ABC", panelID is left out and only "ABC" is sent; with
            // no code, the id is sent with an empty reward code.
            if (Utils.stringIsNullOrEmpty(rewardCode)) {
                json.put("panelID", panelId);
                json.put("rewardCode", "");
                Log.i(TAG, "Joining public panel with id : " + panelId);
            } else {
                json.put("rewardCode", rewardCode);
                Log.i(TAG, "Joining private panel with reward code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonString = json.toString();

        RestRequest request = new RestRequest();
        request.setAction(RestAction.POST);
        request.setPayload(jsonString);
        request.setObjectPath(METHOD_NAME);

        RestResult result = request.getData(null);

        // The boolean result is ignored here; only the call's other effects matter.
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
        // Follows the same test as doInBackground, so the message matches the kind of join
        // actually sent.
        return (!Utils.stringIsNullOrEmpty(rewardCode)) ? R.string.progress_joining_private_community : R.string.progress_joining_public_community;
    }
}
