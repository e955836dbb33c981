/*
 * Exercises the course contents screen for course c104, and the course landing page opened from a
 * web address, against the stub server, which is reset before and after every test. openContents
 * builds the contents activity with fixed extras and settles it through AccountScreensTest; row
 * counts are read from the screen list. Tests change the server data in place, then resume or
 * reopen screens to see whether the change shows.
 */
package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.harikrishnan.learners.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import coursepage.CourseLandingPageActivity;
import testsupport.TestSupport;
import utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class CourseScreensTest {

    @Before
    public void freshServer() throws Exception {
        TestSupport.server().reset();
        TestSupport.login("asha@example.com", "asha1234");
    }

    @After
    public void leaveTheDataAlone() throws Exception {
        // Resetting again after each test keeps the data edits made here from reaching whatever
        // runs next.
        TestSupport.server().reset();
    }

    private static ActivityController<CourseTocActivity2> openContents(boolean downloadable) {
        ActivityController<CourseTocActivity2> controller = Robolectric.buildActivity(CourseTocActivity2.class, new Intent()
                .putExtra("COURSE_ID", "c104").putExtra("TITLE", "").putExtra("COURSE_TYPE", "normal")
                .putExtra("IS_DOWNLOADED", false).putExtra("IS_ITEM_DOWNLOADABLE", downloadable).putExtra("IS_SAMPLE", false)).setup();
        // openContents returns only after this settle, so the rows have loaded when the test reads
        // them.
        AccountScreensTest.settle(controller.get());
        return controller;
    }

    private static int rowCount(CourseTocActivity2 activity) {
        return ((ListView) activity.findViewById(R.id.screen_list)).getCount();
    }

    @Test
    public void contentsListTheItemsAndReloadWhenFlagged() throws Exception {
        ActivityController<CourseTocActivity2> controller = openContents(false);
        CourseTocActivity2 activity = controller.get();
        assertEquals("Geometry Made Easy", activity.getTitle().toString());
        assertEquals(2, rowCount(activity));
        assertEquals("i1041", activity.items.get(0).getString("_id"));

        // A third item is added to c104 directly in the server data, which the open activity has
        // not loaded.
        JSONArray courses = TestSupport.server().data().getJSONArray("courses");
        for (int i = 0; i < courses.length(); i++) {
            if (courses.getJSONObject(i).getString("_id").equals("c104")) {
                courses.getJSONObject(i).getJSONArray("items").put(new JSONObject().put("_id", "i1043").put("title", "Triangles"));
            }
        }
        // A plain pause and resume keeps the two old rows; only with refreshNeeded set does
        // resuming reload, and the flag is cleared once the reload has run.
        controller.pause().resume();
        AccountScreensTest.settle(activity);
        assertEquals(2, rowCount(activity));
        CourseTocActivity2.refreshNeeded = true;
        controller.pause().resume();
        AccountScreensTest.settle(activity);
        assertEquals(3, rowCount(activity));
        assertEquals("Triangles", activity.items.get(2).getString("title"));
        assertFalse(CourseTocActivity2.refreshNeeded);
    }

    @Test
    public void offlineTheSavedContentsOfAnOfflineCourseShow() throws Exception {
        // The first opening passes IS_ITEM_DOWNLOADABLE true; then, with no network and the user's
        // enrolments emptied, a second opening still lists two rows, which can only come from the
        // saved copy.
        openContents(true);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TestSupport.server().data().getJSONObject("enrolments").put("u1001", new JSONArray());
        assertEquals(2, rowCount(openContents(false).get()));
    }

    @Test
    public void theCoursePageShowsTheCourseFromItsWebAddress() {
        Context context = RuntimeEnvironment.getApplication();
        // The landing page takes the course from COURSE_WEB_URL; the shimmer placeholder hides
        // when loading ends, which is the signal to read the fields.
        CourseLandingPageActivity page = Robolectric.buildActivity(CourseLandingPageActivity.class, AppUtils.getCourseWebIntent(context)
                .putExtra("COURSE_WEB_URL", "https://learners.example/courses/geometry-made-easy/")).setup().get();
        TestSupport.waitFor(() -> page.findViewById(R.id.shimmer_layout_vertical).getVisibility() == View.GONE);
        assertEquals("Geometry Made Easy", ((TextView) page.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("Shapes, angles and proofs without the fear", ((TextView) page.findViewById(R.id.txt_tagline)).getText().toString());
        assertEquals("2", ((TextView) page.findViewById(R.id.txt_module_count)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.shimmer_layout_vertical).getVisibility());

        // An unknown address still ends the shimmer, and a toast reports that the course does not
        // exist.
        CourseLandingPageActivity missing = Robolectric.buildActivity(CourseLandingPageActivity.class, AppUtils.getCourseWebIntent(context)
                .putExtra("COURSE_WEB_URL", "no-such-course")).setup().get();
        TestSupport.waitFor(() -> missing.findViewById(R.id.shimmer_layout_vertical).getVisibility() == View.GONE);
        assertEquals("No such course", ShadowToast.getTextOfLatestToast());
    }
}
