/*
 * Marks one course item completed on the server as an AsyncTask. onPreExecute shows the listener's
 * loading state, and doInBackground posts the elapsed seconds and reduces the outcome to one
 * string. onPostExecute then maps that string to exactly one listener callback. The DONE and
 * NO_INTERNET markers are the only contract between the background and UI steps; any other string
 * is passed on as the error text.
 */
package common;

import android.content.Context;
import android.os.AsyncTask;

import com.galridex.applicationlevel.ApplicationLevel;
import com.harikrishnan.learners.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import listeners.CourseItemListener;
import network.ApiClient;
import network.ApiResponse;
import utils.AppUtils;

/**
 * Marks a course item done on the server, with the seconds spent on it since the last time
 * report, then tells the player through its CourseItemListener.
 */
public class ProgressSyncTask extends AsyncTask<Void, Void, String> {

    /**
     * These are markers returned by doInBackground, and onPostExecute compares against them with
     * equals. Any other result counts as an error message.
     */
    private static final String NO_INTERNET = "NO_INTERNET";
    private static final String DONE = "DONE";

    private final Context context;
    private final CourseItemListener listener;
    private final String courseId;
    private final String itemId;
    private final long seconds;

    public ProgressSyncTask(Context context, CourseItemListener listener, String courseId, String itemId, long seconds) {
        this.context = context;
        this.listener = listener;
        this.courseId = courseId;
        this.itemId = itemId;
        this.seconds = seconds;
    }

    @Override
    protected void onPreExecute() {
        listener.showLoading();
    }

    /** Gives DONE, NO_INTERNET, or the message to show. */
    @Override
    protected String doInBackground(Void... voids) {
        if (!AppUtils.isNetworkAvailable(context)) {
            return NO_INTERNET;
        }
        // Example: seconds 90 posts time=90 and apiVersion=2 to
        // courses/{courseId}/items/{itemId}/completed.
        Map<String, String> params = new HashMap<>();
        params.put("time", String.valueOf(seconds));
        params.put("apiVersion", "2");
        // This fallback text is used for a non-200 status, for a network or parse exception, and
        // for a 200 body without a "message".
        String message = ApplicationLevel.getInstance().getLabel(R.string.somethingwentwrong, "somethingwentwrong");
        try {
            ApiResponse response = ApiClient.post("courses/" + courseId + "/items/" + itemId + "/completed", params);
            if (response.getStatusCode() == 200) {
                JSONObject body = new JSONObject(response.getBody());
                // A 200 answer with "response" true means completed. With false or missing, the
                // server's "message" is shown instead, or the fallback when that is absent too.
                return body.optBoolean("response", false) ? DONE : body.optString("message", message);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    @Override
    protected void onPostExecute(String result) {
        if (DONE.equals(result)) {
            listener.onItemFinished(courseId, itemId);
        } else if (NO_INTERNET.equals(result)) {
            listener.onNoInternet();
        } else {
            listener.onError(result);
        }
    }
}
