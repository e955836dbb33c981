/*
 * Base for the home-screen tests: before each test it resets the stub server, loads the
 * organisation config, clears HomeScreenActivity's two static flags and empties the shared cart,
 * so that each test starts from the same values. The helpers then form the steps the tests repeat.
 * start opens the home screen and waits, select and press act on the drawer and the latest dialog
 * and wait for what they trigger, and shown, rows, dialog and started read the result.
 */
package com.galridex.reader.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.home.activities.HomeActivity;
import com.google.android.material.navigation.NavigationView;
import com.harikrishnan.learners.R;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import app.mycourses.CartDialogFragment;
import stubserver.StubServer;
import testsupport.TestSupport;

/** Starts the home screen against a fresh stub server, and the steps the tests repeat. */
public abstract class HomeTestBase {

    @Before
    public void freshState() throws Exception {
        TestSupport.server().reset();
        TestSupport.loadOrgConfig();
        HomeScreenActivity.pendingMyCoursesOpen = false;
        HomeScreenActivity.courseListRefresh = false;
        CartDialogFragment.getInstance().clearCart();
    }

    protected static HomeActivity start(String tab) {
        Intent intent = new Intent(ApplicationLevel.getInstance().getContext(), HomeActivity.class);
        // A null tab leaves out the GO_TO_TAB extra, so home opens on its default tab.
        if (tab != null) intent.putExtra("GO_TO_TAB", tab);
        // setup takes the activity through create, start and resume; settle then lets its loading
        // finish before the tests look at it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        TestSupport.settle();
        return home;
    }

    protected static void select(HomeActivity home, int drawerItem) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(drawerItem, 0);
        TestSupport.settle();
    }

    protected static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected static int rows(Fragment list) {
        // Expects the fragment's layout to hold a ListView with id list_items; without one,
        // findViewById returns null and getCount throws.
        return ((ListView) list.requireView().findViewById(R.id.list_items)).getCount();
    }

    protected static AlertDialog dialog() {
        // Gives the most recent alert dialog shown, or null if none has been shown.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the latest dialog and lets what it starts run. */
    protected static void press(int button) {
        // Throws if no dialog has been shown; the button constants are DialogInterface's positive
        // and negative buttons.
        dialog().getButton(button).performClick();
        TestSupport.settle();
    }

    protected static Intent started(Activity activity) {
        // Removes the next started intent from the shadow's queue, so each call returns a new one,
        // or null when nothing more was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) ApplicationLevel.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app's connectivity checks see no network.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** The server forgets the user's token, as it does when the user signs in elsewhere. */
    protected static void expireToken(String userId) throws Exception {
        JSONObject user = StubServer.findUser(TestSupport.server().data(), userId);
        // The stored token no longer matches the one the app holds, so the server refuses the
        // app's next request that needs a login.
        user.put("authToken", "signed-in-elsewhere");
    }
}
