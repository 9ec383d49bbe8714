/*
 * Loads the member's profiles with a POST call and returns them as a list. The request carries the
 * member id and client version. A missing "profile" key, a failed call or a parse error each give
 * an empty list. The result reaches callers through the handler given to the base class, because
 * handleSuccess only logs and handleError does nothing. doInBackground returns null only when the
 * request JSON cannot be built.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.model.Profile;
import net.welnebex.android.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class GetProfilesTask extends WelneBexAsyncTask<User, Integer, List<Profile>> {
    private static final String TAG = "GetSurveysTask";
    private static final String GET_PROFILES_METHOD_NAME = "surveyanalytics.welnebex.getProfile";

    public GetProfilesTask(Context context, IWelneBexAsyncTaskListener<List<Profile>> handler) {
        super(context, handler);
    }

    @Override
    protected List<Profile> doInBackground(User... params) {
        Log.i(TAG, "GetSurveysTask.doInBackground");
        // Only the first User is used.
        final User user = params[0];

        JSONObject json = new JSONObject();
        try {
            json.put("panelMemberID", user.getPanelMemberID());
            json.put("WelneBex-Client-Version", appVersion);
        } catch (JSONException e) {
            e.printStackTrace();
            // Unlike the failed-response paths, this one returns null rather than an empty list,
            // so the handler must accept both.
            return null;
        }
        String jsonString = json.toString();

        RestRequest request = new RestRequest();
        request.setAction(RestAction.POST);
        request.setPayload(jsonString);
        request.setObjectPath(GET_PROFILES_METHOD_NAME);

        RestResult result = request.getData(null);

        List<Profile> profiles;
        // Starting from an empty list means every outcome after the request, including a failed
        // call, yields a non-null list.
        profiles = new ArrayList<Profile>();

        if (checkNoErrors(result)) {
            JSONObject jsonObj = result.getResponse();

            if (jsonObj != null && jsonObj.has("profile")) {
                try {
                    // Replaces the empty default only when parsing succeeds; on JSONException the
                    // empty list is kept.
                    profiles = Profile.fromJSONArray(jsonObj.getJSONArray("profile"));
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }

        return profiles;
    }

    @Override
    protected void handleSuccess(List<Profile> result) {
        Log.i(TAG, "GetProfilesTask.handleSuccess");
    }

    @Override
    protected void handleError(List<Profile> result) {

    }

    @Override
    protected int getProgressMessageId() {
        // The string resource id used as the progress message while profiles load.
        return R.string.progress_loading_profile;
    }

}
