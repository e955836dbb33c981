/*
 * Fetches a course's report on a background thread and writes the body as UTF-8 to
 * report_<courseId>.json in the app-specific external Downloads folder. It then toasts success or
 * the generic failure. doInBackground returns the file or null, and onPostExecute picks the
 * message from that alone.
 */
package utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.harikrishnan.learners.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import network.ApiClient;
import network.ApiResponse;

/** Saves the user's progress report of one course in the app's Downloads folder. */
public class ReportDownloadTask extends AsyncTask<Void, Void, File> {

    private final Context context;
    private final String courseId;

    public ReportDownloadTask(Context context, String courseId) {
        this.context = context;
        this.courseId = courseId;
    }

    @Override
    protected File doInBackground(Void... voids) {
        try {
            ApiResponse response = ApiClient.get("courses/" + courseId + "/report", new HashMap<>());
            // A non-200 answer returns before anything is written, so an earlier report file for
            // the course is left as it was.
            if (response.getStatusCode() != 200) return null;
            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "report_" + courseId + ".json");
            // Files.write replaces any earlier report of the same course.
            Files.write(file.toPath(), response.getBody().getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        ApplicationLevel app = ApplicationLevel.getInstance();
        Toast.makeText(context, file != null ? app.getLabel(R.string.report_saved, "report_saved")
                : app.getLabel(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
    }
}
