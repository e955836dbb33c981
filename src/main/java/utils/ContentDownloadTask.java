/*
 * Fetches an assessment's JSON on a background thread, loads it into the AssessmentSession
 * singleton, then, back on the main thread, opens the player or shows why it could not. Both
 * constructors fill the same final fields: one from a course item's settings, one from a bookmark
 * list. doInBackground reports its outcome as one of four strings ("true", "false", "no_internet"
 * or the server's auth-token text), and onPostExecute switches on exactly those strings, so the
 * two methods must change together. The progress dialog from onPreExecute is dismissed before any
 * outcome is acted on.
 */
package utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.WebResourceResponse;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.utility.CourseDecryptManager;
import com.harikrishnan.learners.R;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import network.ApiClient;
import network.ApiResponse;
import player.SessionFlags;

/**
 * Loads an assessment into the AssessmentSession and opens the player on it: from the server, or
 * from the device for an offline or downloaded course. The bookmark form loads the first of a list
 * of bookmarked questions for practice, keeping the rest for the player's "next bookmark".
 */
public class ContentDownloadTask extends AsyncTask<Void, Void, String> {

    private final Activity activity;
    private final String assessmentId;
    private final String courseId;
    private final String courseType;
    private final String index;
    private final boolean solutionMode;
    private final boolean bookmarkSupport;
    private final boolean isDownloaded;
    private final boolean isControlledFlow;
    private final boolean previewMode;
    private final String questionId;
    private final String remainingBookmarks;
    /**
     * Set only in onPreExecute, which AsyncTask runs before doInBackground; onPostExecute
     * dereferences it without a null check, so the task must be started through execute or
     * executeOnExecutor.
     */
    private ProgressDialog progressDialog;

    public ContentDownloadTask(Activity activity, String title, String assessmentId, String courseId, String courseType, boolean solutionMode,
                               boolean bookmarkSupport, boolean isDownloaded, boolean isControlledFlow, String index, boolean previewMode,
                               boolean isCompleted) {
        this.activity = activity;
        this.assessmentId = assessmentId;
        this.courseId = courseId;
        this.courseType = courseType;
        this.solutionMode = solutionMode;
        this.bookmarkSupport = bookmarkSupport;
        this.isDownloaded = isDownloaded;
        this.isControlledFlow = isControlledFlow;
        this.index = index;
        this.previewMode = previewMode;
        // Null here, not empty: doInBackground treats questionId != null as a bookmark load that
        // needs solutions, and remainingBookmarks != null as bookmarks to hand to the session.
        this.questionId = null;
        this.remainingBookmarks = null;
    }

    /**
     * bookmarkData: a JSON array of bookmarks, each {"assessmentId", "courseId", "questionId" and,
     * for a sub-question, "subQuestionId"}. The first one is loaded.
     */
    public ContentDownloadTask(Activity activity, String bookmarkData) {
        this.activity = activity;
        JSONArray bookmarks;
        JSONObject first;
        // A parse error or an empty array (getJSONObject(0) throws) lands in the catch. The ids
        // become empty strings and questionId becomes "" rather than null, so the request below
        // still asks for solutions.
        try {
            bookmarks = new JSONArray(bookmarkData);
            first = bookmarks.getJSONObject(0);
            // The loaded bookmark is removed so the remainder holds only the ones after it. For
            // example, [m4, m1] loads m4 and keeps "[{...m1}]".
            bookmarks.remove(0);
        } catch (Exception e) {
            bookmarks = new JSONArray();
            first = new JSONObject();
        }
        this.assessmentId = first.optString("assessmentId");
        this.courseId = first.optString("courseId");
        // subQuestionId wins when present, otherwise questionId; with neither, optString yields
        // "".
        this.questionId = first.optString("subQuestionId", first.optString("questionId"));
        // An exhausted list becomes "", not null, so doInBackground still calls setBookmarkData
        // and replaces any remainder the session held with an empty one.
        this.remainingBookmarks = bookmarks.length() == 0 ? "" : bookmarks.toString();
        this.courseType = "";
        this.index = "";
        this.solutionMode = false;
        // Bookmark practice keeps bookmarking on; the other flags are fixed to ordinary playback,
        // although the request below still asks for solutions because questionId is set.
        this.bookmarkSupport = true;
        this.isDownloaded = false;
        this.isControlledFlow = false;
        this.previewMode = false;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        // Not cancelable, so the back key cannot dismiss the dialog while the assessment loads.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(ApplicationLevel.getInstance().getLabel(R.string.loading_assessment, "loading_assessment"));
        progressDialog.show();
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            JSONObject json;
            // Offline or downloaded courses never touch the network. Read or parse errors from the
            // device fall into the same catch as network errors.
            if (AppUtils.isOfflineCourse(courseType) || isDownloaded) {
                json = readFromDevice();
            } else {
                HashMap<String, String> params = new HashMap<>();
                params.put("courseId", courseId);
                // Solutions are requested in solution mode and on every bookmark load. For
                // example, a bookmark load has solutionMode false and questionId "m4", which sends
                // "true".
                params.put("solution", String.valueOf(solutionMode || questionId != null));
                ApiResponse response = ApiClient.get("assessments/" + assessmentId + "/questions", params);
                // The token mismatch is recognised from the body text before the status check, so
                // it is reported whatever status comes with it.
                if (response.getBody().trim().equals("Auth token do not match")) {
                    return "Auth token do not match";
                }
                if (response.getStatusCode() != 200) {
                    // A non-200 answer reads as "no_internet" only when the device has no network
                    // at that moment; otherwise it is the generic failure.
                    return AppUtils.isNetworkAvailable(activity) ? "false" : "no_internet";
                }
                json = new JSONObject(response.getBody());
            }
            AssessmentSession session = AssessmentSession.getInstance();
            session.load(json, assessmentId, courseId, courseType, index, isDownloaded, isControlledFlow, bookmarkSupport,
                    solutionMode, previewMode, questionId);
            // Only bookmark loads pass a remainder; course loads leave the session's bookmark data
            // untouched here.
            if (remainingBookmarks != null) {
                session.setBookmarkData(remainingBookmarks);
            }
            // An assessment that parses but has no questions counts as a failure, so the player is
            // never opened empty.
            return session.getQuestionCount() > 0 ? "true" : "false";
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including malformed JSON in a 200 body, is classed by current
            // connectivity alone.
            return AppUtils.isNetworkAvailable(activity) ? "false" : "no_internet";
        }
    }

    /**
     * The assessment file {@code <assessmentId>/<assessmentId>.json} of the course on the device:
     * an SD card course under the SD card folder, a downloaded one under the user's folder.
     */
    private JSONObject readFromDevice() throws Exception {
        AppPreferences prefs = AppPreferences.getInstance(activity);
        // The root folder comes from the preferences for this course type, and the file is fetched
        // through CourseDecryptManager rather than opened directly.
        CourseDecryptManager manager = CourseDecryptManager.fromRoot(activity, courseId, prefs.getCourseDirectory(courseType));
        String fileName = assessmentId + ".json";
        WebResourceResponse file = manager.getResponse(fileName, assessmentId, fileName);
        // try-with-resources closes the stream even when the text is not valid JSON; the bytes are
        // decoded as UTF-8. Should the lookup yield null, the NullPointerException ends in
        // doInBackground's catch.
        try (InputStream in = file.getData()) {
            return new JSONObject(new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8));
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        switch (result) {
            case "true":
                // The flag is set before startActivity, so it is already true when the player
                // starts.
                SessionFlags.playerOpen = true;
                activity.startActivity(new Intent(activity, AssessmentPlayerActivity2.class));
                break;
            case "Auth token do not match":
                AppUtils.handleInvalidAuthToken(activity);
                break;
            case "no_internet":
                Toast.makeText(activity, appLevel.getLabel(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                break;
            // "false" and any unexpected string share the generic message.
            default:
                Toast.makeText(activity, appLevel.getLabel(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
