/*
 * Robolectric tests of the account screens: organisation switch, notifications, profile and
 * picture upload, course profile fields, and web pages. Each runs against a test server reset
 * before and after it. The static flags on HomeScreenActivity are cleared after each test because
 * the screens set them and they would otherwise carry into later tests in the same process. settle
 * waits for a screen's screen_progress view to turn GONE, so every screen used with it must hide
 * that view once its answer is shown.
 */
package com.galridex.reader.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.home.activities.HomeActivity;
import com.harikrishnan.learners.R;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;

import network.ApiClient;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Before
    public void freshServer() throws Exception {
        TestSupport.server().reset();
    }

    @After
    public void leaveTheHomeScreenAlone() throws Exception {
        TestSupport.server().reset();
        // Static fields outlive one test in the same JVM.
        HomeScreenActivity.profilePicChanged = false;
        HomeScreenActivity.courseListRefresh = false;
        HomeScreenActivity.logoutPending = false;
    }

    /** Waits for the screen's server call: its progress bar hides once the answer is shown. */
    public static void settle(Activity activity) {
        TestSupport.waitFor(() -> activity.findViewById(R.id.screen_progress).getVisibility() == View.GONE);
    }

    static String message(Activity activity) {
        return ((TextView) activity.findViewById(R.id.screen_message)).getText().toString();
    }

    @Test
    public void switchingOrganisationSavesItsIdNameAndConfig() throws Exception {
        TestSupport.loadOrgConfig();
        // Opened with IS_FROM_HOME true. After a choice the screen must finish and start
        // HomeActivity.
        SwitchOrgActivity activity = Robolectric.buildActivity(SwitchOrgActivity.class,
                new Intent().putExtra("IS_FROM_HOME", true)).setup().get();
        settle(activity);
        ListView list = activity.findViewById(R.id.screen_list);
        assertEquals(2, list.getCount());
        // Choosing the second of the two organisations must save its id, its config label and its
        // name.
        shadowOf(list).performItemClick(1);
        settle(activity);
        assertEquals("brightminds", ApplicationLevel.getInstance().getOrgId());
        assertEquals("Bright Minds", ApplicationLevel.getInstance().getLabel(R.string.app_name, "app_name"));
        assertEquals("Bright Minds Institute", TestSupport.session().getString("orgName"));
        assertTrue(activity.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationsShowNewestFirstAndClearTheBadge() throws Exception {
        TestSupport.login("asha@example.com", "asha1234");
        // The badge count is preset to 2 so the test can show that opening the screen resets it
        // locally and on the server.
        TestSupport.session().setNotificationCount(2);
        NotificationActivity activity = Robolectric.setupActivity(NotificationActivity.class);
        settle(activity);
        ListView list = activity.findViewById(R.id.screen_list);
        assertEquals(2, list.getCount());
        // The newest notification, a live class, must come first.
        assertTrue(list.getItemAtPosition(0).toString().startsWith("Live class"));
        assertEquals(0, TestSupport.session().getNotificationCount());
        assertEquals(0, new JSONObject(ApiClient.get("notifications", new HashMap<>()).getBody()).getInt("unread"));
    }

    @Test
    public void aPickedPictureIsUploadedAndTheProfileSaved() throws Exception {
        TestSupport.login("asha@example.com", "asha1234");
        ProfileActivity activity = Robolectric.setupActivity(ProfileActivity.class);
        settle(activity);
        assertTrue(((TextView) activity.findViewById(R.id.profile_details)).getText().toString().startsWith("Asha Verma\nasha@example.com"));

        File picture = File.createTempFile("picture", ".png");
        // A small file whose exact bytes are later compared with what the server returns.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(picture.toPath(), bytes);
        activity.findViewById(R.id.profile_change_picture).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Simulates the picker returning the file's URI to the profile screen.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        settle(activity);
        assertEquals("Profile picture updated", message(activity));
        assertTrue(HomeScreenActivity.profilePicChanged);
        // After one upload the saved picture version is expected to be "2".
        assertEquals("2", TestSupport.session().getString("profilePicVersion"));
        // The thumbnail path for the signed-in user must return exactly the bytes that were
        // uploaded.
        assertArrayEquals(bytes, IOUtils.toByteArray(ApiClient.getStream(new URL(ApiClient.getBaseUrl() + "profile/u1001/thumb"))));
    }

    @Test
    public void aRefusedTokenSignsOutAndClosesTheScreen() throws Exception {
        TestSupport.login("asha@example.com", "asha1234");
        // The token is changed after sign-in so the profile request is refused.
        ApplicationLevel.getInstance().setAuthToken("stale-token");
        ProfileActivity activity = Robolectric.setupActivity(ProfileActivity.class);
        settle(activity);
        assertFalse(TestSupport.session().isLoggedIn());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void myCourseProfileFieldsAreRequiredThenSaved() throws Exception {
        TestSupport.login("ravi@example.com", "ravi1234");
        CompleteMyCourseUserDetailsActivity activity = Robolectric.setupActivity(CompleteMyCourseUserDetailsActivity.class);
        LinearLayout fields = activity.findViewById(R.id.profile_fields);
        // Four fields: the second is prefilled from the saved profile, and the fourth (years of
        // experience) is empty, which blocks the first save.
        assertEquals(4, fields.getChildCount());
        assertEquals("Chennai", ((EditText) fields.getChildAt(1)).getText().toString());
        activity.findViewById(R.id.profile_fields_save).performClick();
        assertEquals("Years of experience is required", message(activity));
        assertFalse(activity.isFinishing());

        // Cleared first so the later assertion shows that this save set the flag.
        HomeScreenActivity.courseListRefresh = false;
        ((EditText) fields.getChildAt(3)).setText("3");
        activity.findViewById(R.id.profile_fields_save).performClick();
        settle(activity);
        assertTrue(activity.isFinishing());
        assertTrue(HomeScreenActivity.courseListRefresh);
        // The value typed into the fourth field is stored under "experience".
        assertEquals("3", new JSONObject(TestSupport.session().getProfileFieldsJson()).getString("experience"));
    }

    @Test
    public void webViewsShowTheirPageOrMessage() {
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, new Intent()
                .putExtra("TITLE", "Terms of use").putExtra("URL", "https://learners.example/termsofuse?mobile")).setup().get();
        // The TITLE extra becomes the screen title, and the URL extra is loaded as given.
        assertEquals("Terms of use", page.getTitle().toString());
        assertEquals("https://learners.example/termsofuse?mobile",
                shadowOf((WebView) page.findViewById(R.id.screen_webview)).getLastLoadedUrl());

        LoginLogoutWebViewActivity message = Robolectric.buildActivity(LoginLogoutWebViewActivity.class, new Intent()
                .putExtra("URL", "<p>See you soon</p>").putExtra("is_logout", true)).setup().get();
        assertEquals("<p>See you soon</p>",
                shadowOf((WebView) message.findViewById(R.id.screen_webview)).getLastLoadDataWithBaseURL().data);
        // Cleared so the assertion below shows that the close button set it.
        HomeScreenActivity.logoutPending = false;
        message.findViewById(R.id.webview_close).performClick();
        assertTrue(message.isFinishing());
        assertTrue(HomeScreenActivity.logoutPending);
    }
}
