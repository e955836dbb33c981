/*
 * Drives the library screens against a freshly reset test server, signed in as the seeded learner.
 * It covers video categories opened one level at a time, redeeming access codes, unarchiving a
 * course, search limited to the tab it was opened from, and a package's course list. Each test
 * starts a screen with open, acts through enter or a list item click, and reads the list back
 * through rows. The server is reset before and after every test. MyCoursesFragment.reloadCourses
 * is cleared afterwards because it is a static flag that the redeem and unarchive tests expect to
 * see set.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.activity.AccountScreensTest.message;
import static com.galridex.reader.activity.AccountScreensTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.harikrishnan.learners.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.mycourses.MyCoursesFragment;
import network.ApiClient;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

    /**
     * Login comes after reset, so the session is made against the fresh seeded data that every
     * test expects.
     */
    @Before
    public void freshServer() throws Exception {
        TestSupport.server().reset();
        TestSupport.login("asha@example.com", "asha1234");
    }

    /**
     * reloadCourses is static, so clearing it here keeps a true value set by one test from
     * reaching the next.
     */
    @After
    public void leaveMyCoursesAlone() throws Exception {
        TestSupport.server().reset();
        MyCoursesFragment.reloadCourses = false;
    }

    /**
     * Builds the screen through create, start and resume with the given extras, then settles it,
     * so titles and rows reflect the loaded data before any assertion.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle(activity);
        return activity;
    }

    /**
     * Reads the list's items by toString in position order; a list with no items gives an empty
     * List, which the unarchive test compares with List.of().
     */
    private static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.screen_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i).toString());
        }
        return rows;
    }

    /**
     * Types the text, clicks the button and settles, so the screen's answer (a message or new
     * rows) is in place when this returns.
     */
    private static void enter(Activity activity, int field, String text, int button) {
        ((EditText) activity.findViewById(field)).setText(text);
        activity.findViewById(button).performClick();
        settle(activity);
    }

    /**
     * At level 0 the top categories show, with › marking rows that open further; tapping the first
     * starts the same activity one level down, and its title joins the breadcrumb.
     */
    @Test
    public void videosOpenOneCategoryLevelAtATime() {
        LibraryVideoCategoryActivity top = open(LibraryVideoCategoryActivity.class, new Intent()
                .putExtra("ITEM_TITLE", "My Videos").putExtra("QUERY_DATA", "").putExtra("ITEM_LEVEL", 0)
                .putExtra("BREAD_CRUM", new ArrayList<String>()));
        assertEquals(List.of("Mathematics ›", "Science ›"), rows(top));
        shadowOf((ListView) top.findViewById(R.id.screen_list)).performItemClick(0);
        Intent next = shadowOf(top).getNextStartedActivity();
        // The default of 0 means a missing ITEM_LEVEL extra fails this check instead of passing
        // it.
        assertEquals(1, next.getIntExtra("ITEM_LEVEL", 0));
        LibraryVideoCategoryActivity maths = open(LibraryVideoCategoryActivity.class, next);
        assertEquals("My Videos › Mathematics", maths.getTitle().toString());
        assertEquals(List.of("Algebra ›", "Why learn maths?"), rows(maths));
    }

    /**
     * One screen is used across two sign-ins: an unknown code is refused, a valid code adds its
     * course for the second learner, and the same code in another letter case is refused as
     * already used.
     */
    @Test
    public void anAccessCodeAddsItsCourseOnce() throws Exception {
        RedeemCouponActivity activity = open(RedeemCouponActivity.class, new Intent());
        enter(activity, R.id.redeem_code, "NOPE", R.id.redeem_button);
        assertEquals("This access code is not valid", message(activity));

        TestSupport.login("ravi@example.com", "ravi1234");
        // Cleared here, so the assertion below proves that the redeem set it, not an earlier step.
        MyCoursesFragment.reloadCourses = false;
        enter(activity, R.id.redeem_code, "geometry-free", R.id.redeem_button);
        assertEquals("Geometry Made Easy is added to your courses", message(activity));
        assertTrue(MyCoursesFragment.reloadCourses);
        // The server's course circle data for the user must now name the course, so the redeem
        // reached the server and not only the screen.
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "courses");
        assertTrue(ApiClient.get("v1/users/circleData/get", params).getBody().contains("Geometry Made Easy"));
        enter(activity, R.id.redeem_code, "GEOMETRY-FREE", R.id.redeem_button);
        assertEquals("You have already used this access code", message(activity));
    }

    @Test
    public void anArchivedCourseIsUnarchived() throws Exception {
        // The course is archived both on the server and in the session's per-licence list before
        // the screen opens; unarchiving must clear both and ask My Courses to reload.
        ApiClient.post("courses/c102/archive", new HashMap<>());
        String licence = ApplicationLevel.getInstance().getLicenceType();
        TestSupport.session().addArchivedCourse(licence, "c102");
        MyCoursesFragment.reloadCourses = false;
        ArchiveCoursesActivity activity = open(ArchiveCoursesActivity.class, new Intent());
        assertEquals(List.of("Physics for Beginners"), rows(activity));
        shadowOf((ListView) activity.findViewById(R.id.screen_list)).performItemClick(0);
        settle(activity);
        assertEquals(List.of(), rows(activity));
        // With its only id removed, the session's archived list reads as the empty string.
        assertEquals("", TestSupport.session().getArchivedCourseIds(licence));
        assertTrue(MyCoursesFragment.reloadCourses);
        // The archived endpoint must return an empty data array, which shows the server was told
        // as well.
        assertTrue(ApiClient.get("courses/archived", new HashMap<>()).getBody().contains("\"data\":[]"));
    }

    @Test
    public void searchLooksInTheTabItWasOpenedFrom() {
        // With FROM_TAB and FEED_TYPE the search finds forum posts; with no extras it searches
        // courses, and the upper-case query still matches.
        SearchActivity forum = open(SearchActivity.class, new Intent().putExtra("FROM_TAB", "Public Forum").putExtra("FEED_TYPE", "All"));
        enter(forum, R.id.search_query, "algebra", R.id.search_button);
        assertEquals(List.of("Any tips for the algebra test?"), rows(forum));
        SearchActivity store = open(SearchActivity.class, new Intent());
        enter(store, R.id.search_query, "ALGEBRA", R.id.search_button);
        assertEquals(List.of("Algebra Basics"), rows(store));
    }

    @Test
    public void aPackageListsItsCourses() {
        // PACKAGE_TITLE becomes the screen title, and the rows are the courses the server holds
        // for package c120.
        MyPackageCoursesActivity activity = open(MyPackageCoursesActivity.class,
                new Intent().putExtra("PACKAGE_ID", "c120").putExtra("PACKAGE_TITLE", "Maths Bundle"));
        assertEquals("Maths Bundle", activity.getTitle().toString());
        assertEquals(List.of("Algebra Basics", "Geometry Made Easy", "Statistics"), rows(activity));
    }
}
