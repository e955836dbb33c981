/*
 * Runs each start request on a pool thread: it opens DOWNLOAD_URL, rejects any answer that is not
 * a 200 video, streams the body into a temporary download.part in the item folder, then renames it
 * to the recording file and records the recording in the stored map. Every status change goes
 * through publish, which first saves it with CourseFileUtils and then broadcasts it, so a screen
 * can read the last state or listen for new ones. Any IOException removes the partial file and
 * reports FAILED.
 */
package com.galridex.reader.reciever;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import common.CourseFileUtils;
import utils.AppPreferences;

/**
 * Downloads a live class's recording (DOWNLOAD_URL) into its item folder (COURSE_PATH) as
 * {@code <RECORDING_ID>.mp4}. It keeps the item's download status and broadcasts
 * PUBLISH_LIVE_CLASS_DOWNLOAD_PROGRESS (COURSE_ID, ITEM_ID, PROGRESS, STATUS) at each step:
 * DOWNLOADING with the percent done, then DOWNLOADED or FAILED.
 */
public class DownloadService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so the network and file work moves to the pool;
        // stopSelf(startId) stops the service only if no newer start request has arrived.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            download(intent);
            stopSelf(startId);
        });
        // START_NOT_STICKY: a killed service is not restarted, so an interrupted download is not
        // resumed.
        return START_NOT_STICKY;
    }

    private void download(Intent intent) {
        String courseId = intent.getStringExtra("COURSE_ID");
        String itemId = intent.getStringExtra("ITEM_ID");
        String recordingId = intent.getStringExtra("RECORDING_ID");
        File folder = new File(intent.getStringExtra("COURSE_PATH"));
        // The bytes go to a temporary name first, so the .mp4 name appears only for a file that
        // was read to its end.
        File partial = new File(folder, "download.part");
        File recording = new File(folder, recordingId + ".mp4");
        publish(courseId, itemId, "DOWNLOADING", 0);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("DOWNLOAD_URL")).openConnection();
            String type = connection.getContentType();
            // A refused token is answered as text, not as the video.
            if (connection.getResponseCode() != 200 || type == null || !type.startsWith("video/")) {
                throw new IOException("No recording in the answer: " + connection.getResponseCode() + " " + type);
            }
            // -1 when the server gives no length; then no percent is published until DOWNLOADED.
            long size = connection.getContentLengthLong();
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create " + folder);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[1024];
                long done = 0;
                int percent = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress is published only when the whole percent rises and the file is not
                    // yet complete, e.g. a 2048-byte file after 1024 bytes gives 50; at 2048
                    // nothing is sent, so 100 arrives only with DOWNLOADED.
                    if (size > 0 && done * 100 / size > percent && done < size) {
                        percent = (int) (done * 100 / size);
                        publish(courseId, itemId, "DOWNLOADING", percent);
                    }
                }
            }
            // The rename comes after the try-with-resources has closed both streams, so the file
            // is complete on disk.
            if (!partial.renameTo(recording)) {
                throw new IOException("Cannot save " + recording);
            }
            // The recording is stored before DOWNLOADED goes out, so a listener reacting to it
            // finds the entry.
            rememberRecording(recordingId, courseId, itemId, recording);
            publish(courseId, itemId, "DOWNLOADED", 100);
        } catch (IOException e) {
            e.printStackTrace();
            // Only the partial file is removed; an earlier complete recording with the same id is
            // left in place.
            partial.delete();
            publish(courseId, itemId, "FAILED", 0);
        }
    }

    /** The downloaded recordings, {recordingId: {courseId, itemId, path}}, as the app keeps them. */
    private void rememberRecording(String recordingId, String courseId, String itemId, File file) {
        AppPreferences store = AppPreferences.getInstance(this);
        try {
            String saved = store.getString("recordings");
            // An empty stored value starts a new map; an existing entry for the same recording id
            // is replaced.
            JSONObject recordings = saved.isEmpty() ? new JSONObject() : new JSONObject(saved);
            recordings.put(recordingId, new JSONObject().put("courseId", courseId).put("itemId", itemId).put("path", file.getPath()));
            store.setString("recordings", recordings.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void publish(String courseId, String itemId, String status, int progress) {
        CourseFileUtils.setDownloadStatus(AppPreferences.getInstance(this), courseId, itemId, status, progress);
        Intent intent = new Intent("PUBLISH_LIVE_CLASS_DOWNLOAD_PROGRESS");
        intent.putExtra("COURSE_ID", courseId);
        intent.putExtra("ITEM_ID", itemId);
        intent.putExtra("PROGRESS", progress);
        intent.putExtra("STATUS", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
