/*
 * Locates and deletes downloaded item files and keeps every item's download state in one stored
 * JSON string, keyed "<courseId>-<itemId>"; course "c1" and item "i2" give the key "c1-i2".
 * Writers read the whole map, change one entry and write it back.
 */
package common;

import android.content.Context;

import com.galridex.applicationlevel.ApplicationLevel;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import utils.AppPreferences;

/**
 * Downloaded course items on the device, {@code <course folder>/<userId>/<courseId>/<itemId>/}, and
 * their download states, kept as {@code {"<courseId>-<itemId>": {"status", "progress"}}}.
 */
public class CourseFileUtils {

    /** The app's own folder of downloaded courses (the one used when the user chose none). */
    public static String getCourseDir(Context context) {
        return new File(context.getFilesDir(), "courses").getPath();
    }

    /** Removes an item's downloaded files from the folder the user chose, else the app's own. */
    public static void deleteItemFiles(String courseId, String itemId, Context context) {
        String root = AppPreferences.getInstance(context).getCustomStoragePath(getCourseDir(context));
        // deleteQuietly removes the folder with its contents and reports no error when it is
        // missing or cannot be deleted.
        FileUtils.deleteQuietly(new File(root + "/" + ApplicationLevel.getInstance().getUserId() + "/" + courseId + "/" + itemId));
    }

    /**
     * Static synchronized, so the read-modify-write steps of this method and clearDownloadStatus
     * never interleave within the process.
     */
    public static synchronized void setDownloadStatus(AppPreferences store, String courseId, String itemId, String status, int progress) {
        try {
            JSONObject statuses = statuses(store);
            statuses.put(courseId + "-" + itemId, new JSONObject().put("status", status).put("progress", progress));
            store.setString("downloadStatuses", statuses.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static synchronized void clearDownloadStatus(AppPreferences store, String courseId, String itemId) {
        JSONObject statuses = statuses(store);
        // Removing a key that is not there leaves the map unchanged, but it is still written back.
        statuses.remove(courseId + "-" + itemId);
        store.setString("downloadStatuses", statuses.toString());
    }

    private static JSONObject statuses(AppPreferences store) {
        try {
            String saved = store.getDownloadStatuses();
            // Unparseable saved text yields an empty map, so the next write replaces all earlier
            // entries.
            return saved.isEmpty() ? new JSONObject() : new JSONObject(saved);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
