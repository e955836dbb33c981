/*
 * Wraps one screen's network call in an AsyncTask. onPreExecute shows the progress view,
 * doInBackground runs the Call, and onPostExecute chooses between the Answer, signing out and an
 * error message. Screens start a task with run and can chain whenFailed onto it. run has already
 * started the task at that point, but failure is read only in onPostExecute, which runs later on
 * the main thread, so a whenFailed chained in the same main-thread call is in place in time.
 * showMessage, texts and showRows are static helpers the screens share for showing results.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.harikrishnan.learners.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import network.ApiResponse;
import utils.AppUtils;

/**
 * One server call of a screen, made off the main thread; its answer is shown on the screen.
 * While it runs, the screen's screen_progress view shows. A 200 answer holding a JSON object
 * goes to the screen; "Auth token do not match" signs the user out and closes the screen; any
 * other answer shows the server's "message" (or a general failure text) in screen_message.
 */
public class ServerTask extends AsyncTask<Void, Void, ApiResponse> {

    /** The call, made on a background thread. */
    public interface Call {
        /**
         * May throw IOException or JSONException. doInBackground catches these, and
         * IllegalStateException as well, and turns them into an empty failed response.
         */
        ApiResponse run() throws IOException, JSONException;
    }

    /** What the screen does with a 200 answer, on the main thread. */
    public interface Answer {
        void show(JSONObject json) throws JSONException;
    }

    /**
     * Compared with the whole response body, not with a JSON field.
     */
    public static final String TOKEN_MISMATCH = "Auth token do not match";

    private final Activity activity;
    private final Call call;
    private final Answer answer;
    /**
     * Defaults to doing nothing, so onPostExecute can call it without a null check.
     */
    private Runnable failure = () -> { };

    private ServerTask(Activity activity, Call call, Answer answer) {
        this.activity = activity;
        this.call = call;
        this.answer = answer;
    }

    public static ServerTask run(Activity activity, Call call, Answer answer) {
        ServerTask task = new ServerTask(activity, call, answer);
        // The thread pool executor runs several calls at the same time, including two from one
        // screen, instead of queuing them one after another.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /** Something more the screen does when the call fails (before the message shows). */
    public ServerTask whenFailed(Runnable failure) {
        this.failure = failure;
        return this;
    }

    @Override
    protected void onPreExecute() {
        setVisible(R.id.screen_progress, true);
        setVisible(R.id.screen_message, false);
    }

    @Override
    protected ApiResponse doInBackground(Void... nothing) {
        try {
            return call.run();
        } catch (IOException | JSONException | IllegalStateException e) {
            e.printStackTrace();
            // An empty body cannot be parsed as a JSON object, so onPostExecute ends on the
            // general failure text for any exception caught here.
            return new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);
        }
    }

    @Override
    protected void onPostExecute(ApiResponse response) {
        // The screen may have closed while the call ran. In that case nothing is touched: no views
        // change, and neither the answer nor failure runs.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        setVisible(R.id.screen_progress, false);
        // A null body is treated as empty and so takes the failure path.
        String body = response.getBody() == null ? "" : response.getBody();
        // Checked before parsing because this body is plain text, not JSON. Signing out skips both
        // failure and the message.
        if (body.equals(TOKEN_MISMATCH)) {
            AppUtils.handleInvalidAuthToken(activity);
            return;
        }
        // Default text, kept when the body is not a JSON object or has no message key.
        String message = activity.getString(R.string.screens_failed);
        try {
            // Example: status 400 with body {"message":"Invalid code"} parses, skips the answer
            // and shows Invalid code. Status 200 with a JSON array body throws here and shows the
            // default text. A JSONException thrown by answer.show lands in the same catch.
            JSONObject json = new JSONObject(body);
            if (response.getStatusCode() == 200) {
                answer.show(json);
                return;
            }
            message = json.optString("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The screen's own failure step runs before the message is shown.
        failure.run();
        showMessage(activity, message);
    }

    private void setVisible(int id, boolean visible) {
        View view = activity.findViewById(id);
        // A screen without the view is left alone.
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Shows a text in the screen's screen_message view, or as a toast when it has none. */
    public static void showMessage(Activity activity, String message) {
        TextView view = activity.findViewById(R.id.screen_message);
        if (view == null) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            return;
        }
        // The view is made visible on every call, because onPreExecute hides it at the start of
        // each task.
        view.setText(message);
        view.setVisibility(View.VISIBLE);
    }

    /** The text under one key of each object of an array. */
    public static List<String> texts(JSONArray array, String key) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Each entry is read as a JSON object; an object without the key adds an empty string
            // row.
            texts.add(array.optJSONObject(i).optString(key));
        }
        return texts;
    }

    /** Fills the screen's screen_list with one row per text, or says that there is nothing. */
    public static void showRows(Activity activity, List<String> rows) {
        // The screen must have screen_list and screen_message views. The adapter is replaced on
        // each call, so rows from an earlier result are dropped.
        ListView list = activity.findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        if (rows.isEmpty()) {
            showMessage(activity, activity.getString(R.string.screens_nothing_found));
        } else {
            activity.findViewById(R.id.screen_message).setVisibility(View.GONE);
        }
    }
}
