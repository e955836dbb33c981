package com.galridex.reader.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.harikrishnan.learners.R;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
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
    /** The same flag under the name some players use; read and cleared with refreshNeeded. */
    public static boolean refreshRequired;

    /** The course's items, as the server sends them, in list order. */
    final List<JSONObject> items = new ArrayList<>();

    String courseId;
    String courseType;
    boolean isDownloaded;
    boolean isItemDownloadable;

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
        refreshNeeded = false;
        refreshRequired = false;
        loadItems();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (refreshNeeded || refreshRequired) {
            refreshNeeded = false;
            refreshRequired = false;
            loadItems();
        }
    }

    private void loadItems() {
        ServerTask.run(this, this::readToc, course -> {
            String title = getIntent().getStringExtra("TITLE");
            if (title == null || title.isEmpty()) {
                setTitle(course.optString("title"));
            }
            JSONArray courseItems = course.getJSONArray("items");
            items.clear();
            for (int i = 0; i < courseItems.length(); i++) {
                items.add(courseItems.getJSONObject(i));
            }
            ServerTask.showRows(this, ServerTask.texts(courseItems, "title"));
        });
    }

    /** Background: the saved copy when offline or downloaded, else the server's answer. */
    private ApiResponse readToc() throws IOException {
        AppPreferences prefs = AppPreferences.getInstance(this);
        File toc = new File(prefs.getCourseDirectory(courseType) + File.separator
                + ApplicationLevel.getInstance().getLicenceType() + File.separator + courseId, "course_toc.json");
        if ((isDownloaded || !AppUtils.isNetworkAvailable(this)) && toc.exists()) {
            return new ApiResponse(FileUtils.readFileToString(toc, StandardCharsets.UTF_8), 200);
        }
        ApiResponse response = ApiClient.get("courses/" + courseId + "/items", new HashMap<>());
        if (response.getStatusCode() == 200 && isItemDownloadable && response.getBody().startsWith("{")) {
            FileUtils.writeStringToFile(toc, response.getBody(), StandardCharsets.UTF_8);
        }
        return response;
    }
}
