/*
 * Runs the screen for one live class and shows one of several states: a countdown before it
 * starts, the live stream in a WebView, an ended-class message, or an ended class whose recording
 * can be streamed or downloaded. onCreate picks the first state from intent extras (or saved
 * state). Background AsyncTasks then query the live-class or recording endpoints and return short
 * code strings such as "true", "false", "no_internet", "underProcess" or an auth-mismatch body,
 * and their onPostExecute methods turn these into view changes, player launches or toasts.
 * Download progress arrives through a local broadcast receiver that rewrites the shared
 * downloadState string behind the recording buttons. A Timer started in onStart posts watch time
 * every minute, and onStop reports the remainder before stopping it.
 */
package com.galridex.reader.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.harikrishnan.learners.R;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.reciever.DownloadService;
import com.galridex.reader.utility.CourseDecryptManager;

import utils.AppPreferences;
import utils.AppUtils;
import common.CourseFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import network.ApiClient;
import network.ApiResponse;

/**
 * Several fields below are assigned inside AsyncTask doInBackground methods (pollLiveStatus,
 * openRecordingPlayer) and then read in the matching onPostExecute or in later clicks, so the main
 * thread sees the values the last completed task stored.
 */
public class LiveClassActivity extends AppCompatActivity {

    /**
     * One map reused by every sendWatchTime call; the same three keys are overwritten each time,
     * and sendWatchTime is synchronized so the timer thread and the elapsed-time task never fill
     * it at once.
     */
    Map<String, String> requestParams = new HashMap<>();
    /**
     * Stored download status for this course item; an empty string means no status is recorded. It
     * is set from getDownloadStatus or from the STATUS extra of a progress broadcast. The buttons
     * that read it only get their listeners in updateDownloadButtons, which runs after it has been
     * assigned.
     */
    private String downloadState;
    /**
     * Taken from the IS_COMPLETED extra and passed on to the player in openRecordingPlayer; the
     * tasks' local isCompleted variables shadow it and do not change it.
     */
    private boolean isCompleted;
    private WebView webView;
    private CountDownTimer countDownTimer;
    private String itemId = "";
    private String itemTitle = "";
    private String courseId = "";
    private TextView timerText;
    private TextView messageText;
    private TextView timerLabel;
    private ImageView thumbnail;
    /**
     * Seconds until the class goes live. It comes from the intent, from saved state or from a poll
     * response, and each countdown tick lowers it by one, so onSaveInstanceState stores the
     * remaining time rather than the original value.
     */
    private long timeToLiveSeconds = 0;
    private String preLiveMessage;
    private String postLiveMessage;
    private String startDate;
    private TextView downloadStatusText;
    private LinearLayout viewRecordingContainer;
    private LinearLayout downloadStatusLayout;
    private Button viewRecordingButton;
    private LinearLayout timerView;
    private ImageView downloadRecordingIcon;
    private FrameLayout downloadIconContainer;
    boolean isLive = false;
    boolean isStreamEnded = false;
    /**
     * When true, the WebView shows the page at url directly and shouldInterceptRequest routes most
     * requests through interceptWebRequest so that auth parameters are added.
     */
    boolean showRecording = false;
    /**
     * Read from the SHOW_RECORDING2 extra. When true, onCreate goes straight to the post-live
     * view, and onPause/onResume leave the WebView alone.
     */
    boolean hasRecording = false;
    /**
     * Defaults to true when the extra is absent, which makes onCreate run the initial
     * RecordingStatusTask and keeps the recording container hidden until the server reports the
     * recording as complete.
     */
    boolean isRecordingInProgress = false;
    /**
     * HLS address built in openRecordingPlayer's background step; it is only read after that step
     * returns "true".
     */
    Uri streamUri;
    String itemDescription;
    String recordingId;
    private AppPreferences store;
    private boolean isItemDownloadable;
    private ApplicationLevel appLevel;

    /**
     * Puts the recording controls back into their idle state. The icon is the plain download icon
     * when nothing is stored, the enabled download icon when downloadState is "DOWNLOADED", and
     * the alternate icon for any other status. It also hides the progress row, re-enables both
     * controls and rebinds their click handlers.
     */
    private void updateDownloadButtons() {

        downloadRecordingIcon.setBackgroundResource(downloadState.isEmpty() ?
            R.drawable.ic_download_drawable : (downloadState.equals("DOWNLOADED") ? R.drawable.exo_controls_download_enabled : R.drawable.icon_alt_download));

        downloadStatusLayout.setVisibility(View.GONE);
        downloadRecordingIcon.setEnabled(true);
        viewRecordingButton.setEnabled(true);
        viewRecordingButton.setText(appLevel.getLabel(R.string.view_recording, "view_recording"));

        // Click handlers are only attached here, so the recording button and download icon do
        // nothing until the first call, which showPostLiveView or a DOWNLOADED/empty broadcast
        // makes.
        viewRecordingButton.setOnClickListener(this::onViewRecordingClicked);
        downloadRecordingIcon.setOnClickListener(this::onDownloadButtonClicked);
    }

    /**
     * Plays the local copy when the item is downloaded; any other state streams it from the server
     * instead.
     */
    private void onViewRecordingClicked(View view) {

        if(downloadState.equals("DOWNLOADED")) {

            // An empty custom storage path falls back to the app's course directory. For example,
            // with no custom path, user "u1" and course "c1", the path is getCourseDir + "/u1/c1".
            String storagePath = store.getCustomStoragePath("");
            String path = storagePath.isEmpty() ?
                    CourseFileUtils.getCourseDir(this) + "/" + appLevel.getUserId() + "/" + courseId : storagePath + "/" + appLevel.getUserId() + "/" + courseId;
            CourseDecryptManager decryptManager = CourseDecryptManager.fromPath(courseId, path);
            // The file is looked up by recordingId inside the course folder. A null result reaches
            // playDownloadedVideo, which shows an error toast instead of starting the player.
            playDownloadedVideo(decryptManager.getItemFile(recordingId), true);
        } else {
            openRecordingPlayer();
        }
    }

    /**
     * Only two states act on a click: "DOWNLOADED" asks to delete, and "" starts a download check.
     * Queued, downloading, paused and other states ignore the tap, and while progress is shown the
     * icon is also disabled.
     */
    private void onDownloadButtonClicked(View view) {
        switch (downloadState) {
            case "DOWNLOADED":
                confirmDeleteDownload();
                break;
            case "":
                // Passing false marks this as a user action, so onPostExecute starts
                // DownloadService on "true" and shows a toast for each other result. The
                // thread-pool executor lets it run without waiting behind tasks started with
                // execute().
                new RecordingStatusTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
        }
    }

    /**
     * Page loaded in the WebView for live or recorded sessions. It comes from the URL extra, is
     * replaced by each successful pollLiveStatus, and is forwarded to DownloadService.
     */
    String url;
    /**
     * Does nothing when the permission is already granted. If the system says a rationale is due,
     * it only shows a toast and does not ask; otherwise it asks through ActivityCompat with the
     * given request code (101 from the WebView audio path).
     */
    public void requestPermission(String origin, String permission, int requestCode) {
        if(ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission))
                Toast.makeText(this, "shouldShowRequestPermissionRationale", Toast.LENGTH_LONG).show();
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        requestCode);
            }
        }
    }

    /**
     * Full-screen view that the WebView hands over through onShowCustomView. It is non-null only
     * while that view is attached to the decor view.
     */
    private View customView;
    /**
     * System UI flags and orientation captured when the custom view is shown, and restored when it
     * is hidden.
     */
    private int originalSystemUiVisibility;
    private int originalOrientation;
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Fetches the recording resource and reduces it to a code string. With isInitialCheck true
     * (from onCreate) it only switches to the recording view once the server reports the recording
     * ready. With false (from the download icon) it starts the download on success and shows a
     * toast for each other outcome.
     */
    private class RecordingStatusTask extends AsyncTask<String, Void, String> {

        boolean isInitialCheck = false;

        RecordingStatusTask(boolean isCheck) {
            isInitialCheck = isCheck;
        }
        @Override
        protected String doInBackground(String... arg0) {

            if(AppUtils.isNetworkAvailable(LiveClassActivity.this)) {
                // A placeholder response with an empty body is set before the call, so the checks
                // below work on it rather than on null when ApiClient.get throws; unless its code
                // equals 200, the task then returns "false".
                ApiResponse res = new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);
                HashMap<String, String> params = new HashMap<>();
                String status = "";
                // For course "c1", live class "l2" and recording "r3" the path is
                // courses/c1/liveclasses/l2/videos/r3/get.
                String pathUrl = "courses/" + courseId + "/liveclasses/" + itemId + "/videos/" + recordingId + "/get";

                try {
                    res = ApiClient.get(pathUrl, params,  true);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }

                // The auth-mismatch body is checked before the status code, so it is reported as
                // its own result whatever code came with it.
                if (res.getBody().equals("Auth token do not match")) {
                    return "Auth token do not match";
                }

                if(res.getStatusCode() == 200) {
                    try {
                        JSONObject response = new JSONObject(res.getBody());
                        JSONObject course = response.getJSONObject("galridex:resource");
                        // Check for live class processing.
                        boolean underTrans = course.optBoolean("galridex:underProcess", false);
                        // Processing takes priority: a resource still under processing returns
                        // "underProcess" without looking at the completed flag.
                        if (underTrans) {
                            return "underProcess";
                        }

                        // A missing completed flag counts as completed, so only an explicit false
                        // gives "not_completed".
                        boolean isCompleted = course.optBoolean("galridex:completed", true);

                        if(!isCompleted) {
                            return "not_completed";
                        }
                        status = "true";

                    } catch (JSONException e) {
                        // A body that is not JSON, or lacks the galridex:resource object, ends up
                        // here and is reported as "false".
                        status = "false";
                        e.printStackTrace();
                    }
                }
                else {
                    status = "false";
                }

                return status;
            }
            else {

                // No request is made when the device reports no network.
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The initial check ignores every result except "true": no toast is shown and the
            // current view stays as it is.
            if (isInitialCheck) {
                if (result.equalsIgnoreCase("true")) {
                    // Clearing the flag before showPostLiveView is what lets that method reveal
                    // the recording container and download controls.
                    isRecordingInProgress = false;
                    showPostLiveView();
                }
            }
            else{
                switch(result) {

                    case "true":
                        startDownloadService();
                        break;

                    case "Auth token do not match":
                        // Unlike openRecordingPlayer and pollLiveStatus, this path only cancels
                        // the finished task and shows a toast; it does not log the user out.
                        cancel(true);
                        Toast.makeText(LiveClassActivity.this, appLevel.getLabel(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                        break;

                    case "false":
                        Toast.makeText(LiveClassActivity.this, appLevel.getLabel(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                        break;

                    case "no_internet":
                        Toast.makeText(LiveClassActivity.this, appLevel.getLabel(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                        break;

                    case "not_completed": {

                        Toast.makeText(LiveClassActivity.this, appLevel.getLabel(R.string.video_processing_failed_error, "video_processing_failed_error"), Toast.LENGTH_LONG).show();
                        break;
                    }
                    case "underProcess": {

                        Toast.makeText(LiveClassActivity.this, appLevel.getLabel(R.string.video_in_process_error, "video_in_process_error"), Toast.LENGTH_LONG).show();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Receives progress published by the download service. Broadcasts for any other course or item
     * are ignored, and a missing PROGRESS extra counts as 0.
     */
    private BroadcastReceiver downloadProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String updatedCourseId = intent.getStringExtra("COURSE_ID");
            String updatedItemId = intent.getStringExtra("ITEM_ID");

            if (courseId.equals(updatedCourseId) && itemId.equals(updatedItemId)) {
                int progress = intent.getIntExtra("PROGRESS", 0);
                // The broadcast status replaces downloadState before the UI update, so later
                // button clicks act on the service's latest state.
                downloadState = intent.getStringExtra("STATUS");
                updateDownloadState(progress);
            }
        }
    };

    /**
     * Calls the superclass directly so that the override below does not show the leave dialog
     * again when leaving is confirmed.
     */
    private void onLeaveConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        super.onBackPressed();
    }

    private static void dismissLeaveDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Removes the stored recording entry, the item's files and its download-status entry, then
     * resets the icon. downloadState is read again so it matches whatever the store now holds for
     * this item.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {

        store.deleteRecording(recordingId);

        CourseFileUtils.deleteItemFiles(courseId, itemId, LiveClassActivity.this);
        CourseFileUtils.clearDownloadStatus(store, courseId, itemId);

        downloadRecordingIcon.setBackgroundResource(R.drawable.ic_download_drawable);
        viewRecordingButton.setText(appLevel.getLabel(R.string.view_recording, "view_recording"));
        downloadState = getDownloadStatus(courseId, itemId);
    }

    private static void dismissDeleteDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Used from sendWatchTime through runOnUiThread when the server rejects the auth token.
     */
    private void logoutAndFinish() {
        AppUtils.logout(LiveClassActivity.this);
        finish();
    }


    /**
     * Turns a status string from the store or the service into visible state. Statuses not listed
     * here change nothing. progress only matters for "DOWNLOADING"; showPostLiveView passes -1
     * because it has no progress value.
     */
    private void updateDownloadState(int progress) {

        switch (downloadState) {
            case "CANCELLED":
                showDownloadError(appLevel.getLabel(R.string.download_cancelled, "download_cancelled"));
                break;
            case "ERROR":
            case "DELETED":
            case "REMOVED":
            case "FAILED":
                showDownloadError(appLevel.getLabel(R.string.somethingwentwrong, "somethingwentwrong"));
                break;
            // A finished or cleared download goes back to the idle buttons, which also hides the
            // progress row and rebinds the click handlers.
            case "DOWNLOADED":
            case "":
                updateDownloadButtons();
                break;
            case "QUEUED":
            case "NONE":
                downloadStatusLayout.setVisibility(View.VISIBLE);
                downloadStatusText.setText(appLevel.getLabel(R.string.starting_download, "starting_download"));
                downloadRecordingIcon.setBackgroundResource(R.drawable.icon_alt_download);
                break;
            case "DOWNLOADING":
                downloadStatusLayout.setVisibility(View.VISIBLE);
                showDownloadProgress(progress);
                break;
            // Paused only changes the icon and the text; the progress row keeps whatever
            // visibility it had.
            case "PAUSED":
                downloadRecordingIcon.setBackgroundResource(R.drawable.exo_icon_play);
                downloadStatusText.setText(appLevel.getLabel(R.string.download_paused,"download_paused"));
                break;
            case "PROCESSING":
                downloadStatusLayout.setVisibility(View.VISIBLE);
                // stat_sys_download is a frame animation, so its background can be cast to
                // AnimationDrawable and started.
                downloadRecordingIcon.setBackgroundResource(android.R.drawable.stat_sys_download);
                ((AnimationDrawable) downloadRecordingIcon.getBackground()).start();
                downloadStatusText.setText(appLevel.getLabel(R.string.processing, "processing"));
                break;
        }
    }

    /**
     * Resets the icon and the button label and shows the message. downloadState and the click
     * handlers are left as they are.
     */
    private void showDownloadError(String message) {
        downloadRecordingIcon.setBackgroundResource(R.drawable.ic_download_drawable);
        viewRecordingButton.setText(appLevel.getLabel(R.string.view_recording, "view_recording"));
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the spinning download icon and a percentage; for example, 42 gives "Downloading...
     * 42%". The icon is disabled until updateDownloadButtons enables it again.
     */
    private void showDownloadProgress(int progress) {
        downloadRecordingIcon.setBackgroundResource(android.R.drawable.stat_sys_download);
        ((AnimationDrawable) downloadRecordingIcon.getBackground()).start();
        downloadStatusLayout.setVisibility(View.VISIBLE);
        downloadStatusText.setText("Downloading... " + progress + "%");
        downloadRecordingIcon.setEnabled(false);
    }

    /**
     * Delete sits on the neutral button and Cancel on the negative one. Only the neutral choice
     * reaches onDeleteConfirmed, which clears files and status.
     */
    private void confirmDeleteDownload() {
        new AlertDialog.Builder(this)
                .setTitle(appLevel.getLabel(R.string.delete_item_label, "delete_item_label"))
                .setMessage(appLevel.getLabel(R.string.delete_course_item_alert, "delete_course_item_alert"))
                .setCancelable(true)
                .setNeutralButton(appLevel.getLabel(R.string.ok, "ok"), this::onDeleteConfirmed)
                .setNegativeButton(appLevel.getLabel(R.string.cancel, "cancel"), LiveClassActivity::dismissDeleteDialog)
                .show();
    }

    /**
     * Shows the ended-class layout. It is reached from onCreate, from the initial
     * RecordingStatusTask once the recording is ready, and from the WebView when a passing URL
     * contains "meetingEnded".
     */
    private void showPostLiveView() {
        thumbnail.setVisibility(View.VISIBLE);
        timerView.setVisibility(View.VISIBLE);
        timerText.setVisibility(View.GONE);
        timerLabel.setText(appLevel.getLabel(R.string.post_live_class_message, "post_live_class_message"));
        timerLabel.setVisibility(View.VISIBLE);

        // The recording controls appear only when a recording exists and is no longer being
        // processed; otherwise the post-class message is shown instead.
        if (this.hasRecording && !this.isRecordingInProgress) {
            viewRecordingContainer.setVisibility(View.VISIBLE);
            if(isItemDownloadable){  downloadIconContainer.setVisibility(View.VISIBLE);}
            else{ downloadIconContainer.setVisibility(View.GONE);}
            messageText.setVisibility(View.GONE);
            // The stored status is read first, so a download from an earlier visit shows as done
            // or in progress, and updateDownloadButtons afterwards makes sure the click handlers
            // are bound whatever that status was.
            downloadState = getDownloadStatus(courseId, itemId);
            updateDownloadState(-1);
            updateDownloadButtons();
        }
        else {
            messageText.setText(this.postLiveMessage);
            viewRecordingContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the same recording endpoint as RecordingStatusTask and, when the recording is ready,
     * builds its HLS URL and opens ExoPlayerActivity. execute() runs it on AsyncTask's serial
     * executor.
     */
    private void openRecordingPlayer() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                if (AppUtils.isNetworkAvailable(LiveClassActivity.this)) {
                    ApiResponse response;
                    HashMap<String, String> requestParams = new HashMap<>();
                    String pathUrl = "courses/" + courseId + "/liveclasses/" + itemId + "/videos/" + recordingId + "/get";
                    try {
                        response = ApiClient.get(pathUrl, requestParams, true);
                    } catch (IllegalStateException | IOException e) {
                        e.printStackTrace();
                        return "false";
                    }

                    if (response.getBody().equals("Auth token do not match")) {
                        return "Auth token do not match";
                    } else {

                        int status = response.getStatusCode();
                        if (status == 200) {
                            try {
                                JSONObject resp = new JSONObject(response.getBody());
                                JSONObject resource = resp.getJSONObject("galridex:resource");

                                boolean isUnderTrans = resource.optBoolean("galridex:underProcess", false);

                                if (isUnderTrans) {
                                    return "underProcess";
                                } else {

                                    boolean isCompleted = resource.optBoolean("galridex:completed", true);

                                    if(!isCompleted) {
                                        return "not_completed";
                                    }

                                    // hasRecording, itemDescription and streamUri are set in the
                                    // background before "true" is returned, and onPostExecute then
                                    // reads them.
                                    hasRecording = true;
                                    itemDescription = resource.optString("galridex:description", "");

                                    // For base B, course "c1", class "l2" and recording "r3" this
                                    // gives B + courses/c1/liveclasses/l2/videos/r3/index.m3u8
                                    // followed by authToken, userId, orgId and mobile query
                                    // parameters.
                                    streamUri = Uri.parse(ApiClient.getBaseUrl() + "courses/" + courseId + "/liveclasses/" + itemId + "/videos/" + recordingId + "/index.m3u8" +
                                            "?authToken=" + appLevel.getAuthToken() + "&userId=" + appLevel.getUserId() + "&orgId=" + appLevel.getOrgId() + "&mobile=mobile");
                                    return "true";
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return "false";
                            }
                        } else {
                            return "false";
                        }
                    }
                } else {
                    return "no_internet";
                }

            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // Once the activity is finishing, no toast, logout or player launch happens.
                if (LiveClassActivity.this.isFinishing()) {
                    return;
                }

                // The results "underProcess" and "not_completed" match none of the branches below,
                // so nothing is shown for them.
                if (result.equals("Auth token do not match")) {
                    cancel(true);
                    AppUtils.logout(LiveClassActivity.this);
                    finish();
                } else if (result.equals("false")) {
                    Toast.makeText(LiveClassActivity.this, appLevel.getLabel(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                } else if (result.equals("no_internet")) {
                    Toast.makeText(LiveClassActivity.this, appLevel.getLabel(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                } else if (result.equals("true")) {
                    // The streamed recording is marked as neither downloaded nor downloadable,
                    // with discussion off and an empty INDEX, unlike the local playback extras in
                    // playDownloadedVideo.
                    Intent intent = new Intent(LiveClassActivity.this, ExoPlayerActivity.class);
                    intent.setData(streamUri);
                    intent.putExtra("IS_ITEM_DOWNLOADED", false);
                    intent.putExtra("IS_ITEM_DOWNLOADABLE", false);
                    intent.putExtra("IS_DOWNLOADED", false);
                    intent.putExtra("IS_COMPLETED", isCompleted);
                    intent.putExtra("COURSE_ID", courseId);
                    intent.putExtra("COURSE_TYPE", "normal");
                    intent.putExtra("SEEK_TO", 0L);
                    intent.putExtra("ITEM_TITLE", itemTitle);
                    intent.putExtra("IS_SAMPLE", false);
                    intent.putExtra("ALLOW_DISCUSSION", false);
                    intent.putExtra("ITEM_DESCRIPTION", itemDescription);
                    intent.putExtra("INDEX", "");
                    intent.putExtra("LIVE_CLASS_ITEM_ID",itemId);
                    // ITEM_ID carries the recording id here, while the live class id travels
                    // separately as LIVE_CLASS_ITEM_ID.
                    intent.putExtra("ITEM_ID", recordingId).setAction("com.google.android.exoplayer.demo.action.VIEW");
                    startActivity(intent);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Records status "NONE" with progress -1 before starting the service, so getDownloadStatus
     * already sees an entry for this item while the service begins its work.
     */
    private void startDownloadService() {

        CourseFileUtils.setDownloadStatus(store, courseId, itemId, "NONE", -1);
        // The target folder is the custom storage path (the course directory when none is set)
        // plus /userId/courseId/itemId.
        String downloadPath = store.getCustomStoragePath(CourseFileUtils.getCourseDir(this)) + "/" + appLevel.getUserId() + "/" + courseId + "/" + itemId;
        // The download address uses the live class id, not recordingId: base +
        // courses/c1/videos/l2/download/v1 with device, org, user and auth parameters and
        // apiVersion=2.
        String videoUrl = ApiClient.getBaseUrl() + "courses" + File.separator + courseId + File.separator + "videos" + File.separator + itemId
                                + "/download/v1?deviceId=" + AppUtils.getDeviceId(this) + "&orgId=" + appLevel.getOrgId() + "&userId=" + appLevel.getUserId() +
                                "&authToken=" + appLevel.getAuthToken() + "&mobile=mobile&apiVersion=2";

        // Besides the download target, the intent carries the live-class state that this activity
        // received as extras, and ITEM_TYPE marks it as a live class.
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("COURSE_ID", courseId);
        intent.putExtra("ITEM_ID", itemId);
        intent.putExtra("COURSE_PATH", downloadPath);
        intent.putExtra("DOWNLOAD_URL", videoUrl);
        intent.putExtra("URL", url);
        intent.putExtra("COURSE_TYPE", "normal");
        intent.putExtra("ITEM_TITLE", itemTitle);
        intent.putExtra("TIME_TO_LIVE", timeToLiveSeconds);
        intent.putExtra("IS_LIVE", isLive);
        intent.putExtra("SHOW_RECORDING", showRecording);
        intent.putExtra("SHOW_RECORDING2", hasRecording);
        intent.putExtra("RECORDING_ID", recordingId);
        intent.putExtra("IS_STREAM_ENDED", isStreamEnded);
        intent.putExtra("PRE_LIVE_MESSAGE", preLiveMessage);
        intent.putExtra("POST_LIVE_MESSAGE", postLiveMessage);
        intent.putExtra("START_DATE", startDate);
        intent.putExtra("ITEM_TYPE", "liveclass");
        startService(intent);

    }

    /**
     * Countdown used before the class starts. onCreate calls it with the remaining seconds times
     * 1000 and a 1000 ms interval.
     */
    private CountDownTimer createCountdownTimer(long countdown, long interval) {

        return new CountDownTimer(countdown, interval) {
            @Override
            public void onFinish() {

                // When the countdown ends, the course contents are marked for refresh, the message
                // is shown and polling begins, because the class may now be live.
                CourseTocActivity2.refreshNeeded = true;
                thumbnail.setVisibility(View.VISIBLE);
                timerLabel.setVisibility(View.GONE);
                timerText.setVisibility(View.GONE);
                messageText.setVisibility(View.VISIBLE);
                pollLiveStatus();
            }

            @Override
            public void onTick(long millisUntilFinished) {

                // For 3 725 000 ms left: 3725 s gives 5 seconds, 2 minutes and 1 hour, which the
                // padding below turns into "01h:02m:05s".
                String seconds= String.valueOf((int) (millisUntilFinished / 1000) % 60);
                String minutes = String.valueOf((int) ((millisUntilFinished / (1000 * 60)) % 60));
                String hours = String.valueOf((int) ((millisUntilFinished / (1000 * 60 * 60)) % 24));

                if((millisUntilFinished / 1000) % 60 < 10) {
                    seconds = "0" + seconds;
                }
                if((millisUntilFinished / (1000 * 60)) % 60 < 10) {
                    minutes = "0" + minutes;
                }
                // Zero hours become "00" here. Hours are taken modulo 24, so at exactly 86 400 s
                // the first tick shows "00h".
                if((millisUntilFinished / (1000 * 60 * 60)) % 24 == 0) {
                    hours = "00";
                }
                else if((millisUntilFinished / (1000 * 60 * 60)) % 24 < 10) {
                    hours = "0" + hours;
                }
                // Assumes one tick per second, matching the 1000 ms interval passed in onCreate.
                timeToLiveSeconds--;
                timerText.setText(hours + "h:" + minutes + "m:" + seconds + "s");
            }
        };
    }

    /**
     * Polls the v1 live-class endpoint and copies its fields into the activity in the background.
     * onPostExecute then shows the live stream, the ended view, or the waiting view. Only the
     * waiting view schedules another poll after 5 s, so the chain stops on live, ended, error or a
     * finishing activity.
     */
    private void pollLiveStatus() {
        new AsyncTask<Void, Void, String>() {

            String statusMessage;

            @Override
            protected String doInBackground(Void... params) {

                if (AppUtils.isNetworkAvailable(LiveClassActivity.this)) {
                    ApiResponse response;
                    HashMap<String, String> requestParams =  new HashMap<>();
                    String pathUrl = "v1/courses/" + courseId + "/liveclasses/" + itemId + "/get";

                    try {
                        response = ApiClient.get(pathUrl, requestParams, true);
                    } catch (IllegalStateException | IOException e) {
                        e.printStackTrace();
                        return "false";
                    }

                    if (response.getBody().equals("Auth token do not match")) {
                        return "Auth token do not match";
                    } else {
                        int status = response.getStatusCode();
                        if (status == 200) {
                            try {
                                JSONObject resp = new JSONObject(response.getBody());
                                JSONObject resource = resp.getJSONObject("galridex:resource");
                                // secondsTillLive and url are read from the top level of the
                                // response, and everything else from the galridex:resource object.
                                timeToLiveSeconds = resp.optLong("secondsTillLive", 0);
                                url = resp.optString("url", "");
                                preLiveMessage = resource.optString("galridex:preClassMessage", "");
                                postLiveMessage = resource.optString("galridex:postClassMessage", "");
                                isLive = resource.optBoolean("galridex:isLive", false);
                                // The resource's "error" text, when present, becomes the waiting
                                // label; without it the pre-live label is used.
                                statusMessage = resource.optString("error",
                                                appLevel.getLabel(R.string.pre_live_class_message, "pre_live_class_message"));
                                isStreamEnded = resource.optBoolean("galridex:streamEnded", false);
                                return "true";
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return "false";
                            }
                        } else {
                            return "false";
                        }
                    }
                } else {
                    return "no_internet";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (LiveClassActivity.this.isFinishing()) {
                    return;
                }

                if (result.equals("Auth token do not match")) {
                    cancel(true);
                    AppUtils.logout(LiveClassActivity.this);
                    finish();
                }
                else if (result.equals("false")) {
                    Toast.makeText(LiveClassActivity.this, appLevel.getLabel(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                }
                else if (result.equals("no_internet")) {
                    Toast.makeText(LiveClassActivity.this, appLevel.getLabel(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                }
                else if (result.equals("true")) {
                    if(isLive){
                        CourseTocActivity2.refreshNeeded = true;
                        timerView.setVisibility(View.GONE);
                        timerLabel.setVisibility(View.GONE);
                        timerText.setVisibility(View.GONE);
                        messageText.setVisibility(View.GONE);
                        thumbnail.setVisibility(View.GONE);
                        // Loads the url that this poll has just stored.
                        webView.loadUrl(url);


                    }
                    else if (isStreamEnded) {

                        CourseTocActivity2.refreshNeeded = true;
                        thumbnail.setVisibility(View.VISIBLE);
                        timerView.setVisibility(View.VISIBLE);
                        timerText.setVisibility(View.GONE);
                        timerLabel.setText(appLevel.getLabel(R.string.post_live_class_message, "post_live_class_message"));
                        timerLabel.setVisibility(View.VISIBLE);
                        messageText.setText(postLiveMessage);
                    }
                    else {
                        thumbnail.setVisibility(View.VISIBLE);
                        timerView.setVisibility(View.VISIBLE);
                        timerText.setVisibility(View.GONE);
                        // An empty error string also falls back to the default pre-live label.
                        if(statusMessage == null || statusMessage.isEmpty()) {
                            timerLabel.setText(appLevel.getLabel(R.string.pre_live_class_message, "pre_live_class_message"));
                        }
                        else {
                            timerLabel.setText(statusMessage);
                        }
                        timerLabel.setVisibility(View.VISIBLE);
                        messageText.setText(preLiveMessage);

                        // onPostExecute runs on the main thread, so the no-argument Handler posts
                        // the next poll to the main looper.
                        new Handler().postDelayed(() -> pollLiveStatus(), 5000);
                    }
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Starts local playback of a decrypted file. A null uri only shows a toast. Unlike streaming,
     * this passes downloaded flags, allows discussion, sets the watermark option, sets INDEX to
     * "disable" and uses the live class id as ITEM_ID.
     */
    private void playDownloadedVideo(Uri uri, boolean isWatermarkEnabled) {

        if (uri == null)  {
            Toast.makeText(this, appLevel.getLabel(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
        }
        else {
            Intent intent = new Intent(this, ExoPlayerActivity.class);
            intent.setData(uri);
            intent.putExtra("IS_ITEM_DOWNLOADED", true);
            intent.putExtra("IS_ITEM_DOWNLOADABLE", true);
            intent.putExtra("IS_DOWNLOADED", false);
            intent.putExtra("IS_COMPLETED", false);
            intent.putExtra("COURSE_ID", courseId);
            intent.putExtra("COURSE_TYPE", "normal");
            intent.putExtra("SEEK_TO", 0L);
            intent.putExtra("ITEM_TITLE", itemTitle);
            intent.putExtra("IS_SAMPLE", false);
            intent.putExtra("ALLOW_DISCUSSION", true);
            intent.putExtra("ITEM_DESCRIPTION", itemDescription);
            intent.putExtra("ALLOW_WATER_MARK", isWatermarkEnabled);
            intent.putExtra("INDEX", "disable");
            intent.putExtra("ITEM_ID", itemId).setAction("com.google.android.exoplayer.demo.action.VIEW");
            startActivity(intent);
        }
    }

    /**
     * Posts watch seconds for this item to the course time endpoint on the calling thread; both
     * callers are background threads. Exceptions are printed and dropped, a null response is
     * skipped, and an auth-mismatch body logs the user out on the UI thread.
     */
    private synchronized void sendWatchTime(int interval) {
        ApiResponse response = null;
        requestParams.put("itemId", itemId);
        requestParams.put("time", String.valueOf(interval));
        requestParams.put("apiVersion", "2");
        try {
            String requestPath = "/courses/" + courseId + "/time/update";
            response = ApiClient.post(requestPath, requestParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (response != null) {
            if (response.getBody().equals("Auth token do not match")) {
                runOnUiThread(this::logoutAndFinish);
            }
        }
    }



    Timer timer;
    TimerTask timerTask;

    /**
     * Each run first resets lastWatchStartMillis on the UI thread and then reports a fixed 60 s,
     * so reportElapsedTime later sends only the time since the last minute report.
     */
    public void createWatchTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> lastWatchStartMillis = System.currentTimeMillis());
                sendWatchTime(60);
            }
        };
    }

    /**
     * The first report comes 60 s after start, then every 60 s. The start time is recorded so that
     * a stop before the first tick still reports the time actually watched.
     */
    public void startWatchTimer() {
        timer = new Timer();
        lastWatchStartMillis = System.currentTimeMillis();
        createWatchTimerTask();
        timer.schedule(timerTask, 60000,60000);
    }

    /**
     * The null check lets onStop and onDestroy both call this; the second call finds no timer and
     * does nothing.
     */
    public void stopWatchTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Start of the current unreported watch span, reset by startWatchTimer and by each timer run.
     */
    long lastWatchStartMillis = System.currentTimeMillis();

    /**
     * Sends the seconds watched since the last report. The timestamp is taken when the task runs,
     * and integer division drops fractions: a start at 10 000 ms and a run at 55 500 ms send 45.
     * The thread pool lets it run without waiting behind serial tasks.
     */
    private void reportElapsedTime() {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                long endTimestamp = System.currentTimeMillis();
                int elapsedTime = (int) ((endTimestamp - lastWatchStartMillis) / 1000);
                sendWatchTime(elapsedTime);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    /**
     * Looks up the item in the stored JSON of download statuses, keyed "courseId-itemId"; for "c1"
     * and "l2" the key is "c1-l2" and its "status" string is returned. An empty store, a missing
     * key or unparsable JSON all give "". The parameters shadow the fields of the same names.
     */
    private String getDownloadStatus(String courseId, String itemId) {

        String downloadStatuses = store.getDownloadStatuses();
        String status = "";

        if(downloadStatuses.isEmpty()) {
            return status;
        }

        try {
            JSONObject data = new JSONObject(downloadStatuses);
            String key = courseId + "-" + itemId;

            if(data.has(key)) {
                JSONObject item = data.getJSONObject(key);
                // getString throws when the entry has no "status", and the catch below then leaves
                // the result as "".
                status = item.getString("status");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Only a live class asks for confirmation before leaving; every other state goes back at once.
     */
    @Override
    public void onBackPressed() {
        if(isLive) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(appLevel.getLabel(R.string.leave_class_title, "leave_class_title"))
                .setMessage(appLevel.getLabel(R.string.leave_class_alert, "leave_class_alert"))
                .setCancelable(true)
                .setNeutralButton(appLevel.getLabel(R.string.leave_class_button_label, "leave_class_button_label"), this::onLeaveConfirmed)
                .setNegativeButton(appLevel.getLabel(R.string.no, "no"), LiveClassActivity::dismissLeaveDialog)
                .create();
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Fetches a WebView request itself. URLs that start with the API base, or with the base after
     * removing "/readerapi", get authToken, userId, orgId and mobile appended. Other URLs are
     * fetched unchanged. A failed fetch yields a response with a null stream, and the MIME type is
     * derived from the final URL.
     */
    private WebResourceResponse interceptWebRequest(String requestPath) {

        String apiPath = ApiClient.getBaseUrl().replace("/readerapi", "");
        String url = requestPath;
        InputStream inputStream = null;

        if (requestPath.startsWith(ApiClient.getBaseUrl())
                || requestPath.startsWith(apiPath)) {

            // The separator depends on an existing query: ".../page?a=1" gains "&authToken=...",
            // while ".../page" gains "?authToken=...".
            url = requestPath.contains("?")
                ? requestPath + "&authToken=" + appLevel.getAuthToken() + "&userId=" + appLevel.getUserId() + "&orgId=" + appLevel.getOrgId() + "&mobile=mobile"
                : requestPath + "?authToken=" + appLevel.getAuthToken() + "&userId=" + appLevel.getUserId() + "&orgId=" + appLevel.getOrgId() + "&mobile=mobile";
        }

        try {
            inputStream = ApiClient.getStream(new URL(url));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new WebResourceResponse(AppUtils.getMimeType(url),
                "UTF-8",
                inputStream);
    }

    /**
     * Reads the launch extras, binds the views, registers the progress receiver, applies saved
     * state and configures the WebView, then picks the opening state. The checks run in order
     * (recording, recording page, countdown, live, ended, waiting), and the first match wins.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_class);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        store = AppPreferences.getInstance(this);
        appLevel = ApplicationLevel.getInstance();

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays when the
        // app-level setting asks for it.
        if (appLevel.isSecureScreen()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        getWindow().setStatusBarColor(getResources().getColor(R.color.live_class_bg_color));

        webView = findViewById(R.id.webview);

        Intent intent = getIntent();
        itemId = intent.getStringExtra("ITEM_ID");
        isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
        courseId = intent.getStringExtra("COURSE_ID");
        itemTitle = intent.getStringExtra("ITEM_TITLE");
        String courseTitle = intent.getStringExtra("TITLE");
        timeToLiveSeconds = intent.getLongExtra("TIME_TO_LIVE", 0);
        preLiveMessage = intent.getStringExtra("PRE_LIVE_MESSAGE");
        postLiveMessage = intent.getStringExtra("POST_LIVE_MESSAGE");
        startDate = intent.getStringExtra("START_DATE");
        isLive = intent.getBooleanExtra("IS_LIVE", false);
        isItemDownloadable = intent.getBooleanExtra("IS_ITEM_DOWNLOADABLE", false);
        isStreamEnded = intent.getBooleanExtra("IS_STREAM_ENDED", false);
        hasRecording = intent.getBooleanExtra("SHOW_RECORDING2", false);
        // Defaults to true, so without the extra the recording stays hidden until the initial
        // status check reports it complete.
        isRecordingInProgress = intent.getBooleanExtra("IS_RECORDING_IN_PROGRESS", true);
        showRecording = intent.getBooleanExtra("SHOW_RECORDING", false);
        url = intent.getStringExtra("URL");

        // recordingId stays null unless a recording is flagged, and the recording endpoints are
        // only reached from paths that need it.
        if (hasRecording) {
            recordingId = intent.getStringExtra("RECORDING_ID");
        }

        timerText = findViewById(R.id.timer_text);
        messageText = findViewById(R.id.message_text);
        downloadStatusText = findViewById(R.id.download_status);
        timerLabel = findViewById(R.id.timer_label);
        timerView = findViewById(R.id.timer_view);
        thumbnail = findViewById(R.id.thumbnail);
        viewRecordingButton = findViewById(R.id.view_recording_button);
        viewRecordingContainer = findViewById(R.id.view_recording_container);
        downloadStatusLayout = findViewById(R.id.download_status_layout);
        downloadRecordingIcon = findViewById(R.id.download_recording);
        downloadIconContainer = findViewById(R.id.download_icon_container);

        // Registered before any early return below, so every path receives progress broadcasts;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadProgressReceiver,
                new IntentFilter("PUBLISH_LIVE_CLASS_DOWNLOAD_PROGRESS"));

        // Only these five values are taken from saved state and override the intent; every other
        // field is read from the intent again.
        if (savedInstanceState != null) {
            isLive = savedInstanceState.getBoolean("is_live");
            isStreamEnded = savedInstanceState.getBoolean("is_stream_ended");
            hasRecording = savedInstanceState.getBoolean("SHOW_RECORDING2");
            showRecording = savedInstanceState.getBoolean("SHOW_RECORDING");
            timeToLiveSeconds = savedInstanceState.getLong("time_to_live");
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        // This second setCacheMode replaces LOAD_NO_CACHE, so the WebView uses the default cache
        // mode.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // Lets stream media in the page start playing without a tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Grants every resource the page asks for. For audio capture it also asks for the
                // app's RECORD_AUDIO runtime permission through requestPermission.
                request.grant(request.getResources());
                String[] perms = request.getResources();
                for(String perm: perms) {
                    if ("android.webkit.resource.AUDIO_CAPTURE".equals(perm)) {
                        requestPermission(request.getOrigin().toString(),
                                Manifest.permission.RECORD_AUDIO, 101);
                    }
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second show request while a custom view is attached hides the current one
                // instead of stacking another.
                if (customView != null) {
                    onHideCustomView();
                    return;
                }

                customView = view;

                // Store the current system UI visibility and orientation
                originalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
                originalOrientation = getRequestedOrientation();

                customViewCallback = callback;
                ((FrameLayout) getWindow().getDecorView()).addView(customView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

                // Stable layout with fullscreen hides the status bar while the custom view covers
                // the window.
                int newSystemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_FULLSCREEN;

                getWindow().getDecorView().setSystemUiVisibility(newSystemUiVisibility);
            }

            @Override
            public void onHideCustomView() {
                // Hide the custom view and restore the original system UI visibility and orientation
                ((FrameLayout) getWindow().getDecorView()).removeView(customView);
                customView = null;

                getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.live_class_bg_color));
                getWindow().getDecorView().setSystemUiVisibility(originalSystemUiVisibility);
                setRequestedOrientation(originalOrientation);
                // Tells the WebView that its full-screen view has been removed, so the page can
                // leave full screen.
                customViewCallback.onCustomViewHidden();

                // Clear the custom view callback
                customViewCallback = null;
            }
        });

        // Set WebViewClient to handle web requests
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Requests pass through untouched when no recording page is shown, or for inline
                // HTML, index.html and resources/ paths. Everything else is fetched by
                // interceptWebRequest while showRecording is true.
                if (!showRecording
                        || url.contains("data:text/html")
                        || url.contains("index.html")
                        || url.contains("resources/")) {
                    // Handle other URLs by calling the superclass method
                    if(url.contains("meetingEnded")){
                        // This callback runs off the main thread, so the view switch is posted to
                        // the UI thread.
                        runOnUiThread(() -> {
                           showPostLiveView();});
                    }
                    return super.shouldInterceptRequest(view, request);
                }
                else {
                    // Intercept request for resources like images, network requests, etc.
                    return interceptWebRequest(url);
                }

            }
        });

        // The cover image is loaded from videos/<itemId>/cover under the API base, with a
        // placeholder until it arrives.
        Glide.with(this)
                .load(ApiClient.getBaseUrl() + "videos/" + itemId + "/cover")
                .placeholder(R.drawable.bg_course_cover)
                .apply(RequestOptions.centerCropTransform())
                .into(thumbnail);

        // The recording and recording-page branches return early and skip the camera, microphone
        // and notification permission request at the end of this method.
        if(hasRecording){

            showPostLiveView();
            if(isRecordingInProgress) {
                // The background check switches to the recording controls once the server reports
                // the recording complete.
                new RecordingStatusTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            return;
        }
        else if(showRecording){

            timerView.setVisibility(View.GONE);
            timerLabel.setVisibility(View.GONE);
            timerText.setVisibility(View.GONE);
            messageText.setVisibility(View.GONE);
            thumbnail.setVisibility(View.GONE);
            viewRecordingContainer.setVisibility(View.GONE);
            webView.loadUrl(url);
            return;
        }
        else if(timeToLiveSeconds > 0) {

            thumbnail.setVisibility(View.VISIBLE);
            timerView.setVisibility(View.VISIBLE);
            timerLabel.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.VISIBLE);
            viewRecordingContainer.setVisibility(View.GONE);

            // More than a day away (for example 90 000 s) shows the start-date label without a
            // countdown. A shorter wait, such as 3 600 s, starts a 3 600 000 ms countdown.
            if(timeToLiveSeconds > 24 * 3600) {
                timerLabel.setText(appLevel.getFormattedLabel(R.string.live_class_timer_label, "live_class_timer_label", startDate));
                timerText.setVisibility(View.GONE);
            }
            else {
                timerLabel.setText(appLevel.getLabel(R.string.time_to_go_live, "time_to_go_live"));
                timerText.setVisibility(View.VISIBLE);
                countDownTimer = createCountdownTimer(timeToLiveSeconds * 1000, 1000);
                countDownTimer.start();
            }
            messageText.setText(preLiveMessage);
        }
        else if (isLive) {

            timerView.setVisibility(View.GONE);
            timerLabel.setVisibility(View.GONE);
            timerText.setVisibility(View.GONE);
            messageText.setVisibility(View.GONE);
            thumbnail.setVisibility(View.GONE);
            viewRecordingContainer.setVisibility(View.GONE);
            webView.loadUrl(url);

            // The attendance event is only sent when analytics is enabled, and only on this live
            // branch.
            if(appLevel.isAnalyticsEnabled()){
                Analytics.with(this).track("live_class_attended", new Properties()
                        .putValue("courseId", courseId)
                        .putValue("courseName", courseTitle)
                        .putValue("liveClassId", itemId)
                        .putValue("liveClassName", itemTitle));
            }
        }
        else if(isStreamEnded) { showPostLiveView(); }
        else{
            thumbnail.setVisibility(View.VISIBLE);
            timerView.setVisibility(View.VISIBLE);
            timerText.setVisibility(View.GONE);
            viewRecordingContainer.setVisibility(View.GONE);
            timerLabel.setText(appLevel.getLabel(R.string.pre_live_class_message, "pre_live_class_message"));
            timerLabel.setVisibility(View.VISIBLE);
            messageText.setText(preLiveMessage);
            // The first status poll runs 5 s after the waiting view is shown, and pollLiveStatus
            // keeps rescheduling itself while the class is still pending.
            new Handler().postDelayed(this::pollLiveStatus, 5000);
        }

        // Check for permissions
        String[] permissions = Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2
                ? new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        }
                : new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS
        };

        if (!AppUtils.hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    /**
     * Stops the watch timer and the countdown, and unregisters the receiver that onCreate
     * registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopWatchTimer();

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadProgressReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Lets the screen turn off while paused. For live or recording-page sessions a local loading
     * page replaces the stream, and onResume loads url again.
     */
    @Override
    public void onPause() {

        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(hasRecording) {
            return;
        }
        if(isLive || showRecording){
            webView.loadUrl("file:///android_asset/loading.html");
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        // Restores the WebView state that onSaveInstanceState stored in the same bundle.
        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {

        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(hasRecording){
            return;
        }
        if(isLive || showRecording){
            webView.loadUrl(url);
        }
    }

    /**
     * Saves the state fields under the same keys that onCreate reads back when it receives a saved
     * bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        webView.saveState(outState);
        outState.putLong("time_to_live", timeToLiveSeconds);
        outState.putBoolean("is_live", isLive);
        outState.putBoolean("SHOW_RECORDING", showRecording);
        outState.putBoolean("SHOW_RECORDING2", hasRecording);
        outState.putBoolean("is_stream_ended", isStreamEnded);
    }

    /**
     * The watch timer runs only while the activity is visible; each start begins a new span that
     * onStop reports.
     */
    @Override
    public void onStart() {

        super.onStart();
        startWatchTimer();
    }

    @Override
    public void onStop() {

        super.onStop();
        // The final partial span is reported first, using lastWatchStartMillis in a background
        // task, and then the timer is cancelled so no further minute reports are sent.
        reportElapsedTime();
        stopWatchTimer();
    }
}
