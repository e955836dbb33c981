/*
 * Tracks the courses with a download in progress as one comma-separated preference string. Every
 * call parses that string into a set, and every change writes the whole set back.
 */
package utils;

import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/** The course downloads started and not finished yet, kept in the preferences. */
public class DownloadUtils {

    private static final String ACTIVE_DOWNLOADS = "activeDownloads";

    /**
     * Empty pieces, from an empty preference or from ",,", are skipped, and the LinkedHashSet
     * drops repeats while keeping first-seen order. For example, "c1,,c2,c1" reads as {c1, c2}.
     */
    private static Set<String> activeDownloads(AppPreferences prefs) {
        Set<String> ids = new LinkedHashSet<>();
        for (String id : prefs.getString(ACTIVE_DOWNLOADS).split(",")) {
            if (!id.isEmpty()) ids.add(id);
        }
        return ids;
    }

    public static boolean hasActiveDownloads(AppPreferences prefs) {
        return !activeDownloads(prefs).isEmpty();
    }

    public static boolean isDownloading(AppPreferences prefs, String courseId) {
        return activeDownloads(prefs).contains(courseId);
    }

    public static void setDownloading(AppPreferences prefs, String courseId, boolean active) {
        Set<String> ids = activeDownloads(prefs);
        if (active) ids.add(courseId);
        else ids.remove(courseId);
        // Removing the last id writes "", which reads back as no active downloads.
        prefs.setString(ACTIVE_DOWNLOADS, TextUtils.join(",", ids));
    }
}
