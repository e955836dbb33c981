/*
 * Keeps one JSON text file per licence type in the app's internal files folder: licence type "abc"
 * uses courses_abc.json. Saving replaces the whole file, and failures to read or write are printed
 * and swallowed.
 */
package cache;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The last course list the server sent, kept per licence type so My Courses works offline. */
public class CourseCache {

    private static File file(String licenceType, Context context) {
        return new File(context.getFilesDir(), "courses_" + licenceType + ".json");
    }

    public static void saveCourses(String licenceType, Context context, String body) {
        try {
            Files.write(file(licenceType, context).toPath(), body.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The saved list, or "" when there is none. */
    public static String readCourses(String licenceType, Context context) {
        File file = file(licenceType, context);
        try {
            // A missing file and an unreadable one both give "", so a caller cannot tell them
            // apart.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
