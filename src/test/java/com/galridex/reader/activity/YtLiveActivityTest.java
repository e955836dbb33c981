/*
 * Robolectric tests that open YtLiveActivity on course item yv201 through LiveCourse after signing
 * in, then check the embedded WebView, the chat list, the progress the screen reports to the stub
 * server, and how it reacts to orientation changes. Every test shares the stub server's data, read
 * through TestSupport.server(), and the activity's sessionStart field. Instead of waiting in real
 * time, tests move sessionStart back to fake elapsed watch time. Each controller is closed at the
 * end of its try block, and the @After step waits for any reports that closing sends.
 */
package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.harikrishnan.learners.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

import testsupport.TestSupport;

/** A hosted video opened from the course: the player, its live chat, watch time and full screen. */
@RunWith(RobolectricTestRunner.class)
public class YtLiveActivityTest {

    @Before
    public void signIn() throws Exception {
        // Each test needs a signed-in learner, because the later assertions read the server's
        // records kept under user id u1001.
        LiveCourse.signIn();
    }

    /** The reports a closed screen sends reach the server before the next test resets it. */
    @After
    public void settle() {
        TestSupport.settle();
    }

    @Test
    public void playsTheVideoInTheEmbeddedPlayer() {
        // Try-with-resources closes the controller when the block ends, so the screen shuts down
        // in every test, even one that fails.
        try (ActivityController<YtLiveActivity> screen = LiveCourse.open(YtLiveActivity.class, "yv201")) {
            WebView player = screen.get().findViewById(R.id.secondary_webview);
            // getLastLoadedUrl gives the most recent URL loaded into the WebView, so the assertion
            // also checks that the autoplay query was added to the embed address.
            assertEquals("https://www.youtube.com/embed/q7Lm2RtX9aB?autoplay=1", shadowOf(player).getLastLoadedUrl());
            assertEquals("Motion in one dimension", LiveCourse.text(screen.get(), R.id.live_class_title));
        }
    }

    @Test
    public void showsTheChatAndSendsAMessage() throws Exception {
        try (ActivityController<YtLiveActivity> screen = LiveCourse.open(YtLiveActivity.class, "yv201")) {
            YtLiveActivity video = screen.get();
            ListView messages = video.findViewById(R.id.chat_messages);
            // The chat arrives asynchronously, so waitFor polls until the two seeded messages are
            // in the list; reading the count at once could race the load.
            TestSupport.waitFor(() -> messages.getCount() == 2);
            assertEquals("Meera (teacher): Welcome! Ask your questions here.", messages.getAdapter().getItem(0));
            assertEquals(View.VISIBLE, video.findViewById(R.id.add_message_container).getVisibility());

            EditText input = video.findViewById(R.id.input_message);
            input.setText("What is displacement?");
            // Sending adds a third row only after the round trip, which is why the next line waits
            // for it.
            video.findViewById(R.id.send_chat).performClick();
            TestSupport.waitFor(() -> messages.getCount() == 3);

            assertEquals("", input.getText().toString());
            assertEquals(3, messages.getAdapter().getCount());
            assertEquals("Asha Verma: What is displacement?", messages.getAdapter().getItem(2));
            // Index 2 is the message just sent, stored after the two seeded ones; its userId shows
            // that the server recorded the signed-in learner as sender.
            JSONObject sent = TestSupport.server().data().getJSONObject("liveChats").getJSONObject("yv201").getJSONArray("messages").getJSONObject(2);
            assertEquals("u1001", sent.getString("userId"));
        }
    }

    @Test
    public void reportsTheWatchTimeAndCompletesTheVideo() throws Exception {
        try (ActivityController<YtLiveActivity> screen = LiveCourse.open(YtLiveActivity.class, "yv201")) {
            // sessionStart holds milliseconds, so moving it back 75,000 makes the screen count 75
            // seconds of watching when it pauses.
            screen.get().sessionStart -= 75_000;
            // Pausing the screen sends the progress report; the server updates later, so the time
            // is polled rather than read once.
            screen.pause();
            TestSupport.waitFor(() -> progress().optInt("time") >= 75);
            // 75 seconds of watching is enough here for the server record to be marked completed.
            assertTrue(progress().optBoolean("completed"));
            // Pressing back raises CourseTocActivity2's static refreshNeeded flag, which the next
            // assertion reads.
            screen.get().onBackPressed();
            assertTrue(CourseTocActivity2.refreshNeeded);
        }
    }

    @Test
    public void fullScreenButtonTurnsThePlayerToLandscape() throws Exception {
        try (ActivityController<YtLiveActivity> screen = LiveCourse.open(YtLiveActivity.class, "yv201")) {
            YtLiveActivity video = screen.get();
            // The shadow returns the object registered with the WebView under the name
            // JsInterface, the same object the page's script would call.
            Object page = shadowOf((WebView) video.findViewById(R.id.secondary_webview)).getJavascriptInterface("JsInterface");
            Method fullScreen = page.getClass().getMethod("changeOrientation");
            // getMethod finds only public methods, but the object's class may not be reachable
            // from this package, so setAccessible lets invoke call it.
            fullScreen.setAccessible(true);
            fullScreen.invoke(page);
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, video.getRequestedOrientation());

            // Changing qualifiers alone does nothing to a running activity; configurationChange
            // delivers the new landscape configuration to it.
            RuntimeEnvironment.setQualifiers("+land");
            screen.configurationChange();
            // The same instance after the change shows that the activity handles the rotation
            // itself and was not recreated.
            assertSame(video, screen.get());
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.findViewById(R.id.player_container).getLayoutParams().height);
            assertEquals(View.GONE, video.findViewById(R.id.chat_container).getVisibility());
            assertEquals(View.GONE, video.findViewById(R.id.title_container).getVisibility());
        }
    }

    @Test
    public void timeTheVideoStaysPausedIsNotReported() throws Exception {
        try (ActivityController<YtLiveActivity> screen = LiveCourse.open(YtLiveActivity.class, "yv201")) {
            // Trace: 30 s pass while playing, then the player reports a pause, then 300 s more
            // pass before the screen pauses; only the first 30 s may be reported.
            Object page = shadowOf((WebView) screen.get().findViewById(R.id.secondary_webview)).getJavascriptInterface("JsInterface");
            Method paused = page.getClass().getMethod("onPause");
            paused.setAccessible(true);
            screen.get().sessionStart -= 30_000;
            paused.invoke(page);
            // Lets the work started by the player's pause finish before the clock is moved again.
            TestSupport.settle();
            screen.get().sessionStart -= 300_000;
            screen.pause();
            TestSupport.settle();
            int time = progress().optInt("time");
            // The failure message shows the time reported; the upper bound of 60 catches any of
            // the 300 paused seconds being counted.
            assertTrue(time + " s", time >= 30 && time < 60);
        }
    }

    @Test
    public void withoutLiveChatTurningBackToPortraitShowsNoChat() throws Exception {
        // The flag is changed on the course item before the screen opens, so the screen starts
        // with live chat off.
        LiveCourse.item("yv201").put("liveChat", false);
        try (ActivityController<YtLiveActivity> screen = LiveCourse.open(YtLiveActivity.class, "yv201")) {
            RuntimeEnvironment.setQualifiers("+land");
            screen.configurationChange();
            // Going back to portrait is the case under test: the portrait layout must not bring
            // back a chat the item does not have.
            RuntimeEnvironment.setQualifiers("+port");
            screen.configurationChange();
            assertEquals(View.GONE, screen.get().findViewById(R.id.chat_container).getVisibility());
            assertEquals(View.GONE, screen.get().findViewById(R.id.add_message_container).getVisibility());
        }
    }

    /** The learner's progress in the video, as the server keeps it; empty before the first report. */
    private static JSONObject progress() {
        // Any missing level in the path throws a JSONException, which becomes an empty object, so
        // optInt gives 0 and optBoolean gives false while waitFor keeps polling.
        try {
            return TestSupport.server().data().getJSONObject("courseProgress").getJSONObject("u1001")
                    .getJSONObject("c102").getJSONObject("items").getJSONObject("yv201");
        } catch (Exception noReportYet) {
            return new JSONObject();
        }
    }
}
