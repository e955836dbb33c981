/*
 * Opens an item of course c102 the way a learner does: build the contents screen, wait for its
 * items, click the row whose _id matches, and build whichever screen that click started. It also
 * finds items in the server's data, so a test can change one before opening it, and it switches
 * the shadow network off and back on. signIn is meant to run first, so that open sees a fresh
 * server and a session.
 */
package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.harikrishnan.learners.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testsupport.TestSupport;

/** The Physics course (c102) of the seeded learner: its items opened from its contents screen, and their server records. */
final class LiveCourse {
    /**
     * The active network saved on going offline and restored on going online; null until the first
     * offline switch.
     */
    private static NetworkInfo network;

    /** Fresh server data, no contents reload pending, and the learner signed in. */
    static void signIn() throws Exception {
        // The contents-refresh flag is static, so it is cleared here for tests that assert it
        // later.
        TestSupport.server().reset();
        CourseTocActivity2.refreshNeeded = false;
        TestSupport.login("asha@example.com", "asha1234");
    }

    /** Taps the item in the course's contents and starts the screen the contents screen opens for it. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen, String itemId) {
        Intent course = new Intent().putExtra("COURSE_ID", "c102").putExtra("COURSE_TYPE", "normal");
        CourseTocActivity2 toc = Robolectric.buildActivity(CourseTocActivity2.class, course).setup().get();
        // Items arrive from background loading, so the list is empty at first.
        TestSupport.waitFor(() -> !toc.items.isEmpty());
        ListView list = toc.findViewById(R.id.screen_list);
        int position = 0;
        while (!toc.items.get(position).optString("_id").equals(itemId)) position++;
        while (shadowOf(toc).getNextStartedActivity() != null) {
            // Forget what earlier screens started (a permission request is one).
        }
        // The adapter's own row view is passed, so the item listener gets the right view, position
        // and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent opened = started(toc);
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, opened).setup();
        // Settles after setup, so the opened screen's first server answers are in place when the
        // controller is returned.
        TestSupport.settle();
        return controller;
    }

    /** The next screen the activity starts, once its background work has started it. */
    static Intent started(Activity activity) {
        // Peeks while waiting so nothing is consumed; only the final get takes the intent off the
        // queue.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The item as the stub server keeps it (changes show in its next answers). */
    static JSONObject item(String itemId) throws Exception {
        // Searches every course's items in order and throws AssertionError when no course has the
        // id.
        JSONArray courses = TestSupport.server().data().getJSONArray("courses");
        for (int i = 0; i < courses.length(); i++) {
            JSONArray items = courses.getJSONObject(i).getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                if (items.getJSONObject(j).getString("_id").equals(itemId)) return items.getJSONObject(j);
            }
        }
        throw new AssertionError("no item " + itemId);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is saved only on going offline; going online restores whatever was saved
        // last.
        if (!online) network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(online ? network : null);
    }
}
