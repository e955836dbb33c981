/*
 * Opens the live-class items of course c102 through its contents screen and checks each state the
 * server reports: a countdown before the start, the meeting page while live, a confirmation before
 * leaving, the post-live view, polling that turns a waiting class live, and streaming, downloading
 * and deleting a recording. LiveCourse supplies sign-in, opening, the server's item records and
 * the network switch, while download and play drive the download service and the player intent.
 * Each test closes its ActivityController through try-with-resources. The After step settles, so
 * reports sent by closed screens land before the next reset.
 */
package com.galridex.reader.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridex.reader.reciever.DownloadService;
import com.harikrishnan.learners.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import network.ApiClient;
import testsupport.TestSupport;

/** Live classes opened from the course, in each state the server gives: before, live, ended, recorded. */
@RunWith(RobolectricTestRunner.class)
public class LiveClassActivityTest {
    /**
     * A per-test directory, removed after the test, used as the chosen storage path for a
     * downloaded recording.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void signIn() throws Exception {
        // Resets the server, clears the contents-refresh flag and signs in before every test.
        LiveCourse.signIn();
    }

    /** The reports a closed screen sends reach the server before the next test resets it. */
    @After
    public void settle() {
        TestSupport.settle();
    }

    @Test
    public void beforeTheStartCountsDown() throws Exception {
        // The start is written in ISO-8601 UTC with milliseconds, one hour (3,600,000 ms) ahead,
        // and stored on the item before the screen opens.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        LiveCourse.item("lc301").put("startDate", utc.format(new Date(System.currentTimeMillis() + 3_600_000)));
        try (ActivityController<LiveClassActivity> screen = LiveCourse.open(LiveClassActivity.class, "lc301")) {
            assertEquals("Live in", LiveCourse.text(screen.get(), R.id.timer_label));
            // A second or two passes while the screen opens, so the countdown reads 00h:59m:5Xs;
            // any last digit is accepted, for example 00h:59m:58s.
            assertTrue(LiveCourse.text(screen.get(), R.id.timer_text).matches("00h:59m:5\\ds"));
            assertEquals("Keep a notebook ready.", LiveCourse.text(screen.get(), R.id.message_text));
        }
    }

    @Test
    public void aLiveClassLoadsItsMeetingPage() {
        // While live, the WebView loads the class's room page on the API base url and the
        // countdown view is hidden.
        try (ActivityController<LiveClassActivity> screen = LiveCourse.open(LiveClassActivity.class, "lc302")) {
            assertEquals(ApiClient.getBaseUrl() + "liveclasses/lc302/room", meetingPage(screen.get()));
            assertEquals(View.GONE, screen.get().findViewById(R.id.timer_view).getVisibility());
        }
    }

    @Test
    public void leavingALiveClassAsksFirst() {
        try (ActivityController<LiveClassActivity> screen = LiveCourse.open(LiveClassActivity.class, "lc302")) {
            // Back opens a Leave class dialog instead of finishing. The neutral button confirms,
            // and idling the main looper lets the dismissal and finish run.
            screen.get().onBackPressed();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Leave class", shadowOf(dialog).getTitle().toString());
            assertFalse(screen.get().isFinishing());
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.get().isFinishing());
        }
    }

    @Test
    public void afterTheEndShowsThePostLiveView() {
        // lc303 has ended and has a ready recording, so both viewing and downloading are offered.
        try (ActivityController<LiveClassActivity> screen = LiveCourse.open(LiveClassActivity.class, "lc303")) {
            assertEquals("This live class has ended", LiveCourse.text(screen.get(), R.id.timer_label));
            assertEquals(View.VISIBLE, screen.get().findViewById(R.id.view_recording_container).getVisibility());
            assertEquals("View recording", LiveCourse.text(screen.get(), R.id.view_recording_button));
            assertEquals(View.VISIBLE, screen.get().findViewById(R.id.download_icon_container).getVisibility());
        }
    }

    @Test
    public void pollingTurnsAWaitingClassLive() throws Exception {
        // lc304 starts waiting, with no page loaded. Setting isLive on the server and advancing
        // the main looper five seconds lets a scheduled poll fire; its reply arrives off the main
        // thread, hence waitFor.
        try (ActivityController<LiveClassActivity> screen = LiveCourse.open(LiveClassActivity.class, "lc304")) {
            assertEquals("The live class will start soon", LiveCourse.text(screen.get(), R.id.timer_label));
            assertNull(meetingPage(screen.get()));

            LiveCourse.item("lc304").put("isLive", true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            TestSupport.waitFor(() -> meetingPage(screen.get()) != null);
            assertEquals(ApiClient.getBaseUrl() + "liveclasses/lc304/room", meetingPage(screen.get()));
            // Going live also flags the course contents screen to refresh.
            assertTrue(CourseTocActivity2.refreshNeeded);
        }
    }

    @Test
    public void viewsTheRecording() throws Exception {
        try (ActivityController<LiveClassActivity> screen = LiveCourse.open(LiveClassActivity.class, "lc303")) {
            screen.get().findViewById(R.id.view_recording_button).performClick();
            Intent play = LiveCourse.started(screen.get());
            // The player intent carries the recording's playlist url plus a query string; the
            // query is stripped for this comparison, and the full url is then fetched to check
            // that the playlist points at recording.mp4 with an authToken.
            assertEquals(ApiClient.getBaseUrl() + "courses/c102/liveclasses/lc303/videos/rec401/index.m3u8", play.getDataString().replaceAll("\\?.*", ""));
            try (InputStream stream = ApiClient.getStream(new URL(play.getDataString()))) {
                assertTrue(new String(stream.readAllBytes(), StandardCharsets.UTF_8).contains("\nrecording.mp4?authToken="));
            }
            // The player shows the item's title and hands the very same url to its VideoView.
            ExoPlayerActivity player = Robolectric.buildActivity(ExoPlayerActivity.class, play).setup().get();
            assertEquals("Energy and work", LiveCourse.text(player, R.id.video_title));
            assertEquals(play.getDataString(), shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString());
        }
    }

    @Test
    public void downloadsTheRecordingAndPlaysItOfflineThenDeletesIt() throws Exception {
        try (ActivityController<LiveClassActivity> screen = LiveCourse.open(LiveClassActivity.class, "lc303")) {
            LiveClassActivity live = screen.get();
            List<String> progress = download(live);
            // Each broadcast adds the status text shown at that moment; at least one must be a 1
            // to 99 percent value, such as Downloading... 42%, and the status row hides once the
            // download ends.
            assertTrue(progress.toString(), progress.stream().anyMatch(text -> text.matches("Downloading\\.\\.\\. [1-9][0-9]?%")));
            assertEquals(View.GONE, live.findViewById(R.id.download_status_layout).getVisibility());

            // Going offline proves that playing now uses the saved file, whose bytes must equal
            // the stub recording the server sent.
            LiveCourse.setOnline(false);
            File saved = play(live);
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/live-recording.mp4")), Files.readAllBytes(saved.toPath()));

            // Tapping download on an already downloaded recording offers to delete it, and the
            // neutral button confirms. The file, the c102-lc303 download status and the rec401
            // entry in recordings must all be gone.
            live.findViewById(R.id.download_recording).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(saved.exists());
            assertFalse(TestSupport.session().getDownloadStatuses().contains("c102-lc303"));
            assertFalse(TestSupport.session().getString("recordings").contains("rec401"));
        }
    }

    @Test
    public void aRecordingDownloadedToTheChosenFolderPlaysFromThere() throws Exception {
        // With storagePath set to the temporary folder, the recording is saved there; the trailing
        // slash in the check stops a sibling folder that shares the prefix from matching.
        TestSupport.session().setString("storagePath", folder.getRoot().getPath());
        try (ActivityController<LiveClassActivity> screen = LiveCourse.open(LiveClassActivity.class, "lc303")) {
            download(screen.get());
            assertTrue(play(screen.get()).getPath().startsWith(folder.getRoot().getPath() + "/"));
        }
    }

    @Test
    public void withoutNetworkTheRecordingIsNeitherStreamedNorDownloaded() {
        try (ActivityController<LiveClassActivity> screen = LiveCourse.open(LiveClassActivity.class, "lc303")) {
            // Offline, both buttons toast No internet connection and start nothing. waitFor allows
            // for the toast coming after background work, and ShadowToast.reset clears the first
            // toast so the second wait sees a new one.
            LiveCourse.setOnline(false);
            screen.get().findViewById(R.id.view_recording_button).performClick();
            TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(screen.get()).getNextStartedActivity());

            ShadowToast.reset();
            screen.get().findViewById(R.id.download_recording).performClick();
            TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(screen.get()).getNextStartedService());
        }
    }

    @Test
    public void aClassWithoutARecordingShowsOnlyItsMessage() throws Exception {
        // lc305 has no recording, so only its message shows. Afterwards lc303's recording is
        // marked processing on the server before the screen reopens, and it then shows a different
        // message and hides viewing.
        try (ActivityController<LiveClassActivity> screen = LiveCourse.open(LiveClassActivity.class, "lc305")) {
            assertEquals("This live class has ended", LiveCourse.text(screen.get(), R.id.timer_label));
            assertEquals("This class was not recorded. The notes are in the next lesson.", LiveCourse.text(screen.get(), R.id.message_text));
            assertEquals(View.GONE, screen.get().findViewById(R.id.view_recording_container).getVisibility());
        }
        // A recording still being processed is not offered either.
        LiveCourse.item("lc303").getJSONObject("recording").put("status", "processing");
        try (ActivityController<LiveClassActivity> screen = LiveCourse.open(LiveClassActivity.class, "lc303")) {
            assertEquals("Thanks for joining.", LiveCourse.text(screen.get(), R.id.message_text));
            assertEquals(View.GONE, screen.get().findViewById(R.id.view_recording_container).getVisibility());
        }
    }

    private static String meetingPage(LiveClassActivity live) {
        // The last url loaded into the screen's WebView, or null while nothing was loaded, as in
        // the waiting state.
        return shadowOf((WebView) live.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** Taps download and runs the service the screen starts to its end: the status shown at each step. */
    private static List<String> download(LiveClassActivity live) {
        // Filled from the receiver below, one entry per progress broadcast.
        List<String> shown = new ArrayList<>();
        AtomicBoolean ended = new AtomicBoolean();
        // The receiver is registered before the click, so no broadcast is missed; it records the
        // shown text and marks the end once STATUS is anything but DOWNLOADING.
        LocalBroadcastManager.getInstance(live).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(LiveCourse.text(live, R.id.download_status));
                ended.set(!"DOWNLOADING".equals(intent.getStringExtra("STATUS")));
            }
        }, new IntentFilter("PUBLISH_LIVE_CLASS_DOWNLOAD_PROGRESS"));
        live.findViewById(R.id.download_recording).performClick();
        // The screen starts the service from background work, so the wait comes first. The service
        // is then created from that intent and run through a single start command, since the test
        // has to run a started service itself.
        TestSupport.waitFor(() -> shadowOf(live).peekNextStartedService() != null);
        Robolectric.buildService(DownloadService.class, shadowOf(live).getNextStartedService()).create().startCommand(0, 1);
        // Returns after the first broadcast whose status is not DOWNLOADING, with every status
        // text seen up to then.
        TestSupport.waitFor(ended::get);
        return shown;
    }

    /** Taps "View recording" on a downloaded recording: the file the player is given. */
    private static File play(LiveClassActivity live) {
        // The started intent must target the player, and its data uri's path is taken as the local
        // file.
        live.findViewById(R.id.view_recording_button).performClick();
        Intent play = shadowOf(live).getNextStartedActivity();
        assertEquals(ExoPlayerActivity.class.getName(), play.getComponent().getClassName());
        return new File(play.getData().getPath());
    }
}
