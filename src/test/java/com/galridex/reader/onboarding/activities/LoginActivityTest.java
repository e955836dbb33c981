package com.galridex.reader.onboarding.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.galridex.reader.activity.AccountScreensTest;
import com.galridex.reader.activity.HomeScreenActivity;
import com.harikrishnan.learners.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.TestSupport;
import utils.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void startServer() throws Exception {
        TestSupport.server();
    }

    private LoginActivity logIn(String email, String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        AccountScreensTest.settle(activity);
        return activity;
    }

    @Test
    public void loginSavesTheSessionProfileAndOrgConfigAndReopensHome() {
        HomeScreenActivity.restartHomeOnResume = false;
        LoginActivity activity = logIn("asha@example.com", "asha1234");
        AppPreferences session = TestSupport.session();
        assertTrue(activity.isFinishing());
        assertTrue(session.isLoggedIn());
        assertEquals("u1001", session.getString("userId"));
        assertEquals("Asha Verma", session.getString("fname"));
        assertEquals("Learners Academy", session.getOrgConfig().optString("name"));
        assertEquals(2, session.getNotificationCount());
        assertTrue(HomeScreenActivity.restartHomeOnResume);
        HomeScreenActivity.restartHomeOnResume = false;
    }

    @Test
    public void wrongPasswordOrEmptyFieldShowsTheServersError() {
        for (String[] attempt : new String[][]{{"asha@example.com", "wrong"}, {"", "asha1234"}}) {
            LoginActivity activity = logIn(attempt[0], attempt[1]);
            assertFalse(activity.isFinishing());
            assertFalse(TestSupport.session().isLoggedIn());
            assertEquals("Wrong email or password", ((TextView) activity.findViewById(R.id.screen_message)).getText().toString());
        }
    }
}
