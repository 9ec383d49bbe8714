/*
 * Loads the member's current and past surveys in one call and returns them as a two-element array
 * of lists: index 0 holds "surveys" and index 1 holds "history". Calling setLocalized(true) before
 * execution switches to the location-based method and adds latitude and longitude, but only when
 * the user has a location. Once the request returns, the location service is stopped whenever a
 * location is present. Both lists start empty, so a failed call still yields two lists.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import net.welnebex.android.model.Survey;
import net.welnebex.android.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSurveysTask extends WelneBexAsyncTask<User, Integer, List<Survey>[]> {
    private static final String TAG = "GetSurveysTask";
    private static final String GET_SURVEYS_METHOD_NAME = "surveyanalytics.welnebex.surveys";
    private static final String GET_LOCALIZED_SURVEYS_METHOD_NAME = "surveyanalytics.welnebex.surveysNear";

    /**
     * Must be set before the task runs, because doInBackground reads it once while building the
     * payload.
     */
    private boolean isLocalized = false;

    public GetSurveysTask(Context context, IWelneBexAsyncTaskListener<List<Survey>[]> handler) {
        super(context, handler);
    }

    @Override
    protected List<Survey>[] doInBackground(User... params) {
        Log.i(TAG, "GetSurveysTask.doInBackground");
        final User user = params[0];

        String methodName = GET_SURVEYS_METHOD_NAME;

        JSONObject json = new JSONObject();
        try {
            json.put("panelMemberID", user.getPanelMemberID());
            json.put("WelneBex-Client-Version", appVersion);
            // Both conditions are needed: with isLocalized true and no location, the plain method
            // is used without coordinates.
            if (user.getLocation() != null && isLocalized) {
                json.put("latitude", user.getLocation().getLatitude());
                json.put("longitude", user.getLocation().getLongitude());
                methodName = GET_LOCALIZED_SURVEYS_METHOD_NAME;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonString = json.toString();

        RestRequest request = new RestRequest();
        request.setAction(RestAction.POST);
        request.setPayload(jsonString);
        request.setObjectPath(methodName);

        RestResult result = request.getData(null);

        if (user.getLocation() != null) {
            // Depends only on the user having a location, not on isLocalized, so it runs for
            // non-localized calls too.
            LocationReceiver.stopService();
        }

        // Java cannot create a generic array, so a raw List array is used and filled with typed
        // lists.
        List<Survey>[] out = new List[2];
        out[0] = new ArrayList<Survey>();
        out[1] = new ArrayList<Survey>();

        if (checkNoErrors(result)) {
            JSONObject jsonObj = result.getResponse();
            if (jsonObj != null && jsonObj.has("surveys")) {
                try {
                    out[0] = Survey.fromJSONArray(jsonObj.getJSONArray("surveys"), "surveys");
                    // A missing "history" key throws here after out[0] is already set, so the
                    // surveys stay and the history list stays empty.
                    out[1] = Survey.fromJSONArray(jsonObj.getJSONArray("history"), "history");
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }

        return out;
    }

    @Override
    protected void handleSuccess(List<Survey>[] surveys) {
        Log.i(TAG, "GetSurveysTask.handleSuccess");
    }

    @Override
    protected void handleError(List<Survey>[] surveys) {

    }

    @Override
    protected int getProgressMessageId() {
        // The string resource id used as the progress message while surveys load.
        return R.string.progress_loading_surveys;
    }

    public void setLocalized(boolean isLocalized) {
        this.isLocalized = isLocalized;
    }

    public boolean isLocalized() {
        return isLocalized;
    }
}
