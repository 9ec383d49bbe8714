/*
 * Fetches the member's primary panel and its list logo, then reports both to a listener. The panel
 * is requested by member id with a POST, and only the first entry of the returned "panels" array
 * is used. When that panel has a logo URL, the image is downloaded on the same background thread
 * and kept in primaryPanelLogo. The success and error paths both end in handleSuccess. That method
 * passes panel, logo and the hasError flag to the listener and then drops the reference, so the
 * listener hears at most once per task.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Panel;
import net.welnebex.android.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPrimaryPanelTask extends WelneBexAsyncTask<User, Integer, Panel> {
    private static final String TAG = "GetPrimaryPanelTask";
    private static final String GET_PANELS_METHOD_NAME = "surveyanalytics.welnebex.getPrimaryPanels";

    /**
     * Held weakly, so the task does not keep the listener alive; if it has been collected by the
     * time the task finishes, no one is told.
     */
    private WeakReference<GetPrimaryPanelTaskCompletedListener> primaryPanelTaskCallback;
    /**
     * Written in doInBackground and read in handleSuccess; it stays null when there is no panel,
     * no logo URL, or the download fails.
     */
    private Bitmap primaryPanelLogo;

    public GetPrimaryPanelTask(Context context, GetPrimaryPanelTaskCompletedListener handler) {
        // No listener is passed to the base class, because results go only through the weak
        // callback below.
        super(context, null);
        this.primaryPanelTaskCallback = new WeakReference<GetPrimaryPanelTaskCompletedListener>(handler);
        this.setShowProgress(false);
    }

    @Override
    protected Panel doInBackground(User... params) {
        Log.i(TAG, "GetSurveysTask.doInBackground");
        // Only the first User is read; a call with no arguments fails here with an index error.
        final User user = params[0];

        JSONObject json = new JSONObject();
        try {
            json.put("panelMemberID", user.getPanelMemberID());
            json.put("WelneBex-Client-Version", appVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonString = json.toString();

        RestRequest request = new RestRequest();
        request.setAction(RestAction.POST);
        request.setPayload(jsonString);
        request.setObjectPath(GET_PANELS_METHOD_NAME);

        RestResult result = request.getData(null);

        // Stays null unless the call passes checkNoErrors and the response holds a non-empty
        // "panels" array.
        Panel panel = null;

        if (checkNoErrors(result)) {
            JSONObject jsonObj = result.getResponse();

            if (jsonObj != null && jsonObj.has("panels")) {
                try {
                    JSONArray panelsArray = jsonObj.getJSONArray("panels");
                    if (panelsArray != null && panelsArray.length() > 0) {
                        panel = new Panel();

                        // Any further panels in the array are ignored.
                        panel.fromJSONObj(panelsArray.getJSONObject(0), null);
                    }
                } catch (JSONException e) {
                    // A half-filled Panel is discarded, so a parse failure reads the same as
                    // having no panel.
                    panel = null;
                    Log.e(TAG, e.toString());
                }
            }
        }

        //fetching logo image for primary panel
        if (panel != null) {
            final String imageUrl = panel.getListLogo();
            // A panel with a null or empty logo URL is returned with no logo.
            if (!Utils.stringIsNullOrEmpty(imageUrl)) {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(panel.getListLogo()).openConnection();
                    conn.connect();
                    InputStream in = conn.getInputStream();
                    try {
                        // BitmapFactory returns null for data it cannot decode, which leaves the
                        // logo null without an exception.
                        this.setPrimaryPanelLogo(BitmapFactory.decodeStream(in));
                    } finally {
                        // Runs even when decoding throws, so the stream and connection are
                        // released on every path after getInputStream succeeds.
                        in.close();
                        conn.disconnect();
                    }
                } catch (IOException e) {
                    // A failed logo download does not discard the panel; only the logo is missing.
                    Log.e(TAG, e.toString());
                }
            }
        }

        return panel;
    }

    @Override
    protected void handleSuccess(Panel panelResult) {
        Log.i(TAG, "GetPanelsTask.handleSuccess");

        if (primaryPanelTaskCallback != null) {
            GetPrimaryPanelTaskCompletedListener listener = primaryPanelTaskCallback.get();
            if (listener != null) {
                listener.primaryPanelAsyncTaskCompleted(this, panelResult, this.primaryPanelLogo, this.hasError());
            }
        }
        // Clearing the reference means a later call, including one through handleError, finds it
        // null and skips the listener.
        primaryPanelTaskCallback = null;
    }

    @Override
    protected void handleError(Panel panelResult) {
        Log.i(TAG, "GetPanelsTask.handleError");
        // Errors use the success path, and the listener tells them apart by the wasError argument
        // taken from hasError().
        handleSuccess(panelResult);
    }

    @Override
    protected int getProgressMessageId() {
        return 0; // never show
    }

    public void setPrimaryPanelLogo(Bitmap primaryPanelLogo) {
        this.primaryPanelLogo = primaryPanelLogo;
    }

    public Bitmap getPrimaryPanelLogo() {
        return primaryPanelLogo;
    }

    public interface GetPrimaryPanelTaskCompletedListener {
        void primaryPanelAsyncTaskCompleted(Object Sender, Panel result, Bitmap logo, boolean wasError);
    }
}
