/*
 * Robolectric tests of the home screen's navigation drawer, built on HomeTestBase's helpers. Each
 * test starts HomeActivity against the stub server, picks drawer items with select, answers
 * dialogs with press, and checks the fragment in content_frame, its row count or the intent that
 * was started. Logged-out tests see login prompts; logged-in and affiliate tests see the user's
 * lists; other tests cover logout, a refused token and switching organisation.
 * HomeScreenActivity's static flags pendingMyCoursesOpen and courseListRefresh carry state between
 * screens, so several assertions read or set them directly.
 */
package com.galridex.reader.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.galridex.reader.activity.CompleteMyCourseUserDetailsActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.SwitchOrgActivity;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.google.android.material.navigation.NavigationView;
import com.harikrishnan.learners.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.mycourses.TransactionsFragment;
import fragments.ContentFragment;
import fragments.CoursesPagerFragment;
import fragments.DiscussionFragment;
import fragments.LinksFragment;
import fragments.MyEbooksFragment;
import fragments.StoreFragment;
import stubserver.StubServer;
import testsupport.TestSupport;
import utils.DownloadUtils;

/** The drawer: each tab logged out and logged in, logout, becoming an affiliate, switching organisation. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends HomeTestBase {

    @Test
    public void loggedOutStartShowsTheStoreAndLibraryTabsAskForLogin() {
        TestSupport.session().setString("organisation_json", ""); // the first start fetches the org's config
        // The activity is built here instead of through start() so that the emptied organisation
        // config is in place when it starts; settle then lets the config fetch finish.
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        TestSupport.settle();
        HomeActivity home = first.get();
        assertEquals("Learners Academy", TestSupport.session().getOrgConfig().optString("name"));
        assertTrue(shown(home) instanceof StoreFragment);
        // The stub store serves four courses when no one is logged in.
        assertEquals(4, rows(shown(home)));
        NavigationView drawer = home.findViewById(R.id.nav_view);
        assertEquals("Login", drawer.getMenu().findItem(R.id.nav_login_logout).getTitle().toString());
        // The affiliate group is absent from the drawer menu for a logged-out user, so findItem
        // returns null.
        assertNull(drawer.getMenu().findItem(R.id.nav_affiliate));

        select(home, R.id.nav_my_books);
        assertEquals(home.getString(R.string.login_my_library_alert), shadowMessage());
        // Declining the library prompt starts nothing, which the null next intent confirms.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(started(home));

        select(home, R.id.nav_my_courses);
        assertEquals(home.getString(R.string.login_my_course_alert), shadowMessage());
        // Accepting starts login with a GO_TO_TAB of My Courses and raises pendingMyCoursesOpen,
        // so the courses tab can be reopened after login.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent login = started(home);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("My Courses", login.getStringExtra("GO_TO_TAB"));
        assertTrue(HomeScreenActivity.pendingMyCoursesOpen);
    }

    @Test
    public void offlineTabsShowTheOfflinePage() {
        // The network is removed before the screen starts, so both the first tab and My Courses
        // show the offline page.
        goOffline();
        HomeActivity home = start(null);
        assertTrue(shown(home) instanceof ContentFragment);
        select(home, R.id.nav_my_courses);
        assertTrue(shown(home) instanceof ContentFragment);
        // Offline, the tab does not ask for login, so no alert dialog was ever shown and dialog()
        // returns null.
        assertNull(dialog());
    }

    @Test
    public void loggedInTabsShowTheUsersLists() throws Exception {
        TestSupport.login("asha@example.com", "asha1234");
        HomeActivity home = start(null);
        select(home, R.id.nav_my_books);
        assertTrue(shown(home) instanceof MyEbooksFragment);
        // The stub user owns two ebooks and one assessment.
        assertEquals(2, rows(shown(home)));
        select(home, R.id.nav_my_assessments);
        assertEquals(1, rows(shown(home)));
        select(home, R.id.nav_my_courses);
        assertTrue(shown(home) instanceof CoursesPagerFragment);

        select(home, R.id.nav_discussion);
        DiscussionFragment forum = (DiscussionFragment) shown(home);
        assertEquals(2, rows(forum));
        ((android.widget.EditText) forum.requireView().findViewById(R.id.list_input)).setText("Exam next week?");
        forum.requireView().findViewById(R.id.list_send).performClick();
        TestSupport.settle();
        assertEquals(3, rows(forum));
        // The new post is at position 0, so the forum lists its newest post first.
        assertEquals("Exam next week?", ((org.json.JSONObject) ((ListView) forum.requireView()
                .findViewById(R.id.list_items)).getItemAtPosition(0)).getString("text"));

        select(home, R.id.nav_fb);
        // The Facebook item opens the organisation's page through an intent whose data is that
        // page's address.
        assertEquals("https://facebook.example/learnersacademy", started(home).getDataString());
    }

    @Test
    public void affiliateTabsShowLinksCodesAndSales() throws Exception {
        // This account is an affiliate in the stub data, so the affiliate items exist in its
        // drawer.
        TestSupport.login("ravi@example.com", "ravi1234");
        HomeActivity home = start(null);
        select(home, R.id.nav_affiliate_links);
        LinksFragment links = (LinksFragment) shown(home);
        assertEquals(1, rows(links));
        select(home, R.id.nav_affiliate_codes);
        assertEquals("RAVI10", ((org.json.JSONObject) ((ListView) shown(home).requireView()
                .findViewById(R.id.list_items)).getItemAtPosition(0)).getString("code"));
        select(home, R.id.nav_affiliate_sales);
        assertTrue(shown(home) instanceof TransactionsFragment);
    }

    @Test
    public void logoutForgetsTheUser() throws Exception {
        TestSupport.login("asha@example.com", "asha1234");
        HomeActivity home = start(null);
        select(home, R.id.nav_login_logout);
        assertFalse(TestSupport.session().isLoggedIn());
        // Logout both clears the session and finishes the home screen.
        assertTrue(home.isFinishing());
    }

    @Test
    public void aStudentBecomesAnAffiliateAfterAcceptingTheTerms() throws Exception {
        TestSupport.login("asha@example.com", "asha1234");
        HomeActivity home = start(null);
        Button become = home.findViewById(R.id.become_affiliate);
        assertEquals(View.VISIBLE, become.getVisibility());
        become.performClick();
        // The positive button accepts the affiliate terms; the server then marks the user as
        // having requested affiliation.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(home.getString(R.string.affiliate_success_message), shadowMessage());
        assertTrue(StubServer.findUser(TestSupport.server().data(), "u1001").getBoolean("affiliateRequested"));
    }

    @Test
    public void switchingOrganisation() throws Exception {
        HomeActivity home = start(null);
        // A logged-out switch just opens SwitchOrgActivity, flagged as coming from home.
        home.findViewById(R.id.switch_org).performClick();
        Intent switchOrg = started(home);
        assertEquals(SwitchOrgActivity.class.getName(), switchOrg.getComponent().getClassName());
        assertTrue(switchOrg.getBooleanExtra("IS_FROM_HOME", false));

        TestSupport.login("asha@example.com", "asha1234");
        home = start(null);
        // While course c101 is downloading, switching only shows an alert and the screen stays
        // open.
        DownloadUtils.setDownloading(TestSupport.session(), "c101", true);
        home.findViewById(R.id.switch_org).performClick();
        assertEquals(home.getString(R.string.active_dowload_alert_on_switch_org), shadowMessage());
        assertFalse(home.isFinishing());
        DownloadUtils.setDownloading(TestSupport.session(), "c101", false);
        // A pending report flagged IS_REPORT_UPDATED is queued in the session; switching must send
        // it to the server before logging the user out.
        TestSupport.session().setString("pending_reports", new JSONArray().put(new JSONObject().put("IS_REPORT_UPDATED", true)
                .put("course_id", "c101").put("report", new JSONObject().put("watched", 42))).toString());
        home.findViewById(R.id.switch_org).performClick();
        // The upload and logout finish asynchronously, so the test polls until the screen
        // finishes.
        TestSupport.waitFor(home::isFinishing);
        assertFalse(TestSupport.session().isLoggedIn());
        assertEquals(42, TestSupport.server().data().getJSONObject("courseReports").getJSONObject("u1001")
                .getJSONObject("c101").getInt("watched")); // the updated report was sent before the user was forgotten
    }

    @Test
    public void aLoginOrDetailsScreenLeftIsNotOpenedAgain() throws Exception {
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        select(screen.get(), R.id.nav_my_courses);
        // Accepting the prompt starts login, which the test then leaves to return to home.
        press(DialogInterface.BUTTON_POSITIVE);
        started(screen.get()); // login, which the user leaves
        // Resuming after leaving login asks once more, and that second prompt is declined on the
        // next line.
        screen.pause().resume();
        press(DialogInterface.BUTTON_NEGATIVE); // asked once more, and declined
        screen.pause().resume();
        // After that refusal, another resume shows no new prompt, so the latest dialog is still
        // the dismissed one.
        assertFalse(dialog().isShowing());

        select(screen.get(), R.id.nav_my_courses);
        press(DialogInterface.BUTTON_POSITIVE);
        started(screen.get());
        TestSupport.login("ravi@example.com", "ravi1234"); // signs up; home opens again
        ActivityController<HomeActivity> next = Robolectric.buildActivity(HomeActivity.class).setup();
        // A user who has just signed up is sent to the details screen when home opens.
        assertEquals(CompleteMyCourseUserDetailsActivity.class.getName(), started(next.get()).getComponent().getClassName());
        next.pause().resume(); // the user leaves the details screen
        // Resuming after the details screen was left without saving starts nothing, so that screen
        // is not opened again.
        assertNull(started(next.get()));
        HomeScreenActivity.courseListRefresh = true; // details saved at the next visit
        next.pause().resume();
        TestSupport.settle();
        // With courseListRefresh set, the next resume opens the courses tab.
        assertTrue(shown(next.get()) instanceof CoursesPagerFragment);
    }

    @Test
    public void aRefusedTokenLogsOut() throws Exception {
        TestSupport.login("asha@example.com", "asha1234");
        HomeActivity home = start(null);
        // After the server's token changes, the next request that needs a login is refused, and a
        // refusal logs the user out and closes home.
        expireToken("u1001");
        select(home, R.id.nav_my_books);
        assertFalse(TestSupport.session().isLoggedIn());
        assertTrue(home.isFinishing());
    }

    /**
     * Reads the message of the latest alert dialog; it throws if no dialog has been shown.
     */
    private static String shadowMessage() {
        return org.robolectric.Shadows.shadowOf(dialog()).getMessage().toString();
    }
}
