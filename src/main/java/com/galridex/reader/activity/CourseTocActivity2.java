/*
 * Loads a course's contents through ServerTask.run and keeps the items in a list whose order
 * matches the shown rows; tapping row n calls openItem(n). Players report back through a local
 * OPEN_COURSE_ITEM broadcast. This screen turns that broadcast into opening the neighbouring item
 * and into the static refreshNeeded flag that onResume checks. openItem fills one intent with the
 * common extras, then picks the player by item type. A PDF is first fetched to a file on a
 * background task, and a live class first asks the server for its status. Videos and assessments
 * start at once. Types other than pdf, ytvideo, liveclass and assessment open nothing.
 */
package com.galridex.reader.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.utility.CourseDecryptManager;
import com.harikrishnan.learners.R;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import network.ApiClient;
import network.ApiResponse;
import utils.AppPreferences;
import utils.AppUtils;

/**
 * A course's contents: its items from the server (GET courses/{id}/items), in a list. A course
 * that may be used offline (IS_ITEM_DOWNLOADABLE) keeps the answer as course_toc.json in its
 * folder, and that copy is shown when the device is offline or the course is downloaded
 * (IS_DOWNLOADED). The list reloads on resume after a player sets refreshNeeded.
 * Extras: COURSE_ID, TITLE (empty: the course's own), COURSE_TYPE (Strings), IS_DOWNLOADED,
 * IS_ITEM_DOWNLOADABLE (booleans); IS_SAMPLE and the optional VALIDITY_TYPE are for opening items.
 */
public class CourseTocActivity2 extends AppCompatActivity {

    /** Set when the course's items changed; the list reloads when this screen resumes. */
    public static boolean refreshNeeded;

    /** The course's items, as the server sends them, in list order. */
    final List<JSONObject> items = new ArrayList<>();

    String courseId;
    String courseType;
    boolean isDownloaded;
    boolean isItemDownloadable;
    /**
     * Taken from the last loaded contents and passed to the assessment screen as
     * IS_CONTROLLED_FLOW.
     */
    boolean controlledFlow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_toc);
        courseId = getIntent().getStringExtra("COURSE_ID");
        courseType = getIntent().getStringExtra("COURSE_TYPE");
        isDownloaded = getIntent().getBooleanExtra("IS_DOWNLOADED", false);
        isItemDownloadable = getIntent().getBooleanExtra("IS_ITEM_DOWNLOADABLE", false);
        String title = getIntent().getStringExtra("TITLE");
        if (title != null && !title.isEmpty()) {
            setTitle(title);
        }
        // The flag is static, so it is cleared here. Otherwise a value left by an earlier instance
        // would trigger a second load on the first onResume.
        refreshNeeded = false;
        loadItems();
        ((ListView) findViewById(R.id.screen_list)).setOnItemClickListener((list, row, position, id) -> openItem(position));
        // Registered for the whole life of the activity, not only while it is visible, so a player
        // opened on top can still ask for next or previous. onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(itemActionReceiver, new IntentFilter("OPEN_COURSE_ITEM"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(itemActionReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is reset before reloading, so a broadcast that sets it again during the load is
        // handled on the next resume.
        if (refreshNeeded) {
            refreshNeeded = false;
            loadItems();
        }
    }

    private void loadItems() {
        ServerTask.run(this, this::readToc, course -> {
            String title = getIntent().getStringExtra("TITLE");
            // An empty TITLE extra means the title from the answer is used, and it is applied
            // again after every load.
            if (title == null || title.isEmpty()) {
                setTitle(course.optString("title"));
            }
            JSONArray courseItems = course.getJSONArray("items");
            controlledFlow = course.optBoolean("controlledFlow");
            // items is rebuilt from scratch on each load, so a row position always indexes the
            // current answer.
            items.clear();
            for (int i = 0; i < courseItems.length(); i++) {
                items.add(courseItems.getJSONObject(i));
            }
            // Row i shows the title of items.get(i); openItem and the receiver both depend on that
            // order.
            ServerTask.showRows(this, ServerTask.texts(courseItems, "title"));
        });
    }

    /** Background: the saved copy when offline or downloaded, else the server's answer. */
    private ApiResponse readToc() throws IOException {
        String folder = AppPreferences.getInstance(this).getCourseDirectory(courseType);
        // The saved copy is tried first only when the course is downloaded or the device is
        // offline. If readCourseData returns null, the code falls through to the network request.
        if (isDownloaded || !AppUtils.isNetworkAvailable(this)) {
            String saved = CourseDecryptManager.fromRoot(this, courseId, folder).readCourseData();
            if (saved != null) {
                // The saved copy is wrapped as a 200 response, so the success step handles it
                // exactly like a server answer.
                return new ApiResponse(saved, 200);
            }
        }
        ApiResponse response = ApiClient.get("courses/" + courseId + "/items", new HashMap<>());
        // The answer is kept only for downloadable courses, and only when the body starts with
        // "{". A body that is empty or not a JSON object never overwrites the saved copy.
        if (response.getStatusCode() == 200 && isItemDownloadable && response.getBody().startsWith("{")) {
            // Written as UTF-8 text to folder/courseId/COURSE_DATA_FILE. FileUtils creates missing
            // parent folders and replaces any earlier copy.
            FileUtils.writeStringToFile(new File(folder + File.separator + courseId, CourseDecryptManager.COURSE_DATA_FILE),
                    response.getBody(), StandardCharsets.UTF_8);
        }
        return response;
    }

    // ---- opening items: each type with its player ----

    /** A player's "next" or "prev" (OPEN_COURSE_ITEM): opens the item after or before CURRENT_ITEM_ID. */
    private final BroadcastReceiver itemActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finds the position of the item the player was showing. With duplicate ids, the last
            // match wins because the loop does not stop early.
            int index = -1;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).optString("_id").equals(intent.getStringExtra("CURRENT_ITEM_ID"))) index = i;
            }
            // An id missing from the current list does nothing at all, not even marking the list
            // stale.
            if (index < 0) return;
            if (intent.getBooleanExtra("ENABLE_NEXT_ITEM", false) || "refresh".equals(intent.getStringExtra("ACTION"))) {
                // The player marked the item done: the list shows it once it reloads.
                refreshNeeded = true;
            }
            // next gives index+1, prev gives index-1, and any other ACTION gives -1. Example with
            // 5 items: prev from index 0 gives -1 and next from index 4 gives 5. Both fail the
            // bounds check, so nothing opens.
            int target = "next".equals(intent.getStringExtra("ACTION")) ? index + 1 : "prev".equals(intent.getStringExtra("ACTION")) ? index - 1 : -1;
            if (target >= 0 && target < items.size()) openItem(target);
        }
    };

    /** Opens the item at this place of the list with the player its type calls for. */
    void openItem(int position) {
        JSONObject item = items.get(position);
        Intent intent = new Intent();
        intent.putExtra("ITEM_ID", item.optString("_id"));
        intent.putExtra("COURSE_ID", courseId);
        intent.putExtra("COURSE_TYPE", courseType);
        // Example with 4 items: positions 0, 1, 2, 3 give "first", "1", "2", "last". A one-item
        // course gets "first", because that test comes first.
        intent.putExtra("INDEX", position == 0 ? "first" : position == items.size() - 1 ? "last" : String.valueOf(position));
        intent.putExtra("IS_COMPLETED", item.optBoolean("completed"));
        // The sample flag is this screen's own extra, passed on unchanged.
        intent.putExtra("IS_SAMPLE", getIntent().getBooleanExtra("IS_SAMPLE", false));
        intent.putExtra("IS_DOWNLOADED", isDownloaded);
        intent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
        intent.putExtra("ALLOW_WATER_MARK", item.optBoolean("allowWaterMark"));
        // Discussion needs both the organisation feature and the item's own flag; the item's flag
        // counts as true when the item lacks it.
        intent.putExtra("ALLOW_DISCUSSION", AppPreferences.getInstance(this).isFeatureEnabled("discussion") && item.optBoolean("allowDiscussion", true));
        switch (item.optString("type")) {
            case "pdf":
                intent.setClass(this, CoursePdfPlayerActivity.class);
                intent.putExtra("TITLE", item.optString("title"));
                intent.putExtra("BOOKMARK_SUPPORT", AppPreferences.getInstance(this).isFeatureEnabled("bookmarkSupport"));
                // The reader is not started here: PdfFileTask starts it once the file is ready.
                // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of
                // queueing on the serial executor.
                new PdfFileTask(item, intent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case "ytvideo":
                intent.setClass(this, YtLiveActivity.class);
                intent.putExtra("ITEM_TITLE", item.optString("title"));
                intent.putExtra("VIDEO_ID", item.optString("videoId"));
                intent.putExtra("IS_LIVE", item.optBoolean("isLive"));
                intent.putExtra("IS_LIVE_CHAT", item.optBoolean("liveChat"));
                intent.putExtra("CHAT_TOKEN", item.optString("chatToken"));
                startActivity(intent);
                break;
            case "liveclass":
                // setClass returns the same intent, so openLiveClass adds the status extras to it
                // before starting it.
                openLiveClass(item, intent.setClass(this, LiveClassActivity.class));
                break;
            case "assessment":
                intent.setClass(this, AssessmentInstructionActivity.class);
                intent.putExtra("TITLE", item.optString("title"));
                intent.putExtra("SOLUTION_MODE", false);
                intent.putExtra("IS_CONTROLLED_FLOW", controlledFlow);
                intent.putExtra("ASSESSMENT_INSTRUCTION", item.optString("instruction"));
                intent.putExtra("SHOW_DEFAULT_INSTRUCTIONS", item.optBoolean("showInstructions"));
                intent.putExtra("BOOKMARK_SUPPORT", AppPreferences.getInstance(this).isFeatureEnabled("bookmarkSupport"));
                startActivity(intent);
                break;
        }
    }

    /** Opens a live class in the state the server gives it now: before, live, ended, with or without a recording. */
    private void openLiveClass(JSONObject item, Intent intent) {
        String path = "v1/courses/" + courseId + "/liveclasses/" + item.optString("_id") + "/get";
        // The status is fetched on every tap rather than read from the contents, so the player
        // opens in the class's current state.
        ServerTask.run(this, () -> ApiClient.get(path, new HashMap<>(), true), status -> {
            // galridex:resource is required. Every other value is read with an opt call and
            // defaults to false, 0 or "" when absent.
            JSONObject live = status.getJSONObject("galridex:resource");
            // TITLE carries this screen's title, while ITEM_TITLE carries the class's own.
            // SHOW_RECORDING2 is true whenever the recording id key exists, even if its value is
            // empty.
            intent.putExtra("ITEM_TITLE", item.optString("title")).putExtra("TITLE", getTitle().toString())
                    .putExtra("TIME_TO_LIVE", status.optLong("secondsTillLive")).putExtra("URL", status.optString("url"))
                    .putExtra("IS_LIVE", live.optBoolean("galridex:isLive")).putExtra("IS_STREAM_ENDED", live.optBoolean("galridex:streamEnded"))
                    .putExtra("PRE_LIVE_MESSAGE", live.optString("galridex:preClassMessage"))
                    .putExtra("POST_LIVE_MESSAGE", live.optString("galridex:postClassMessage"))
                    .putExtra("START_DATE", AppUtils.formatDate(live.optString("galridex:startDate")))
                    .putExtra("IS_ITEM_DOWNLOADABLE", live.optBoolean("galridex:allowDownload"))
                    .putExtra("SHOW_RECORDING2", live.has("galridex:recordingId")).putExtra("RECORDING_ID", live.optString("galridex:recordingId"))
                    .putExtra("IS_RECORDING_IN_PROGRESS", live.optBoolean("galridex:recordingInProgress"));
            startActivity(intent);
        });
    }

    /**
     * Finds a PDF's file, then opens the reader: a downloaded course's own copy, else the file
     * fetched from the server (a PDF without a password is an open book, which may be shared).
     * When there is no file, the reader shows only why.
     */
    private class PdfFileTask extends AsyncTask<Void, Void, Intent> {
        private final JSONObject item;
        private final Intent intent;

        PdfFileTask(JSONObject item, Intent intent) {
            this.item = item;
            this.intent = intent;
        }

        @Override
        protected Intent doInBackground(Void... nothing) {
            String itemId = item.optString("_id");
            ApplicationLevel appLevel = ApplicationLevel.getInstance();
            // A downloaded course uses its own copy only when getFilePath returns a non-empty
            // path; otherwise the code falls back to the download below.
            if (isDownloaded) {
                CourseDecryptManager course = CourseDecryptManager.fromRoot(CourseTocActivity2.this, courseId,
                        AppPreferences.getInstance(CourseTocActivity2.this).getCourseDirectory(courseType));
                if (!course.getFilePath(itemId).isEmpty()) {
                    return intent.putExtra("PATH", course.getFilePath(itemId)).putExtra("PASS", course.getPassword(itemId))
                            .putExtra("ALLOW_DOWNLOAD", course.isDownloadAllowed(itemId));
                }
            }
            String password = item.optString("password");
            // The cache folder depends on whether the item has a password. Example, course c1,
            // item i7: without a password the path is cacheDir/open_book/c1/i7.pdf, and with one
            // it is cacheDir/pdf/c1/i7.pdf.
            File file = new File(getCacheDir(), (password.isEmpty() ? "open_book" : "pdf") + File.separator + courseId + File.separator + itemId + ".pdf");
            // Each credential is URL-encoded so characters such as & or = in it cannot break the
            // query string. try-with-resources closes the stream on both success and failure.
            try (InputStream in = ApiClient.getStream(new URL(ApiClient.getBaseUrl() + "courses/" + courseId + "/items/" + itemId
                    + "/file?authToken=" + URLEncoder.encode(appLevel.getAuthToken(), "UTF-8") + "&userId=" + URLEncoder.encode(appLevel.getUserId(), "UTF-8")
                    + "&orgId=" + URLEncoder.encode(appLevel.getOrgId(), "UTF-8") + "&mobile=mobile"))) {
                // Creates parent folders and overwrites the file, so every tap downloads a fresh
                // copy.
                FileUtils.copyInputStreamToFile(in, file);
                return intent.putExtra("PATH", file.getPath()).putExtra("PASS", password)
                        .putExtra("ALLOW_DOWNLOAD", item.optBoolean("allowDownload"));
            } catch (IOException e) {
                e.printStackTrace();
                // The failure path still returns the intent, so the reader opens and shows the
                // message. Which message depends on whether the network is up when the failure
                // happens.
                return intent.putExtra("ERROR_MESSAGE", AppUtils.isNetworkAvailable(CourseTocActivity2.this)
                        ? appLevel.getLabel(R.string.item_not_available, "item_not_available")
                        : appLevel.getLabel(R.string.nointernet, "nointernet"));
            }
        }

        @Override
        protected void onPostExecute(Intent intent) {
            // Skipped when this screen is closing, since the download can finish after the user
            // has left.
            if (!isFinishing()) startActivity(intent);
        }
    }
}
