package com.galridex.reader.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.galridex.reader.activity.ArchiveCoursesActivity;
import com.galridex.reader.activity.NotificationActivity;
import com.galridex.reader.activity.RedeemCouponActivity;
import com.galridex.reader.activity.SearchActivity;
import com.galridex.reader.home.activities.HomeActivity;
import com.harikrishnan.learners.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.mycourses.TransactionsFragment;
import fragments.CoursesPagerFragment;
import fragments.MyEbooksFragment;
import fragments.TermsDialogFragment;
import testsupport.TestSupport;
import update.UpdateInfo;
import update.UpdateManager;

/** The action bar's actions on each tab, the terms of use and the forced update. */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest extends HomeTestBase {

    private static Menu menu(HomeActivity home) {
        return ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
    }

    private static String startedName(HomeActivity home) {
        return started(home).getComponent().getClassName();
    }

    @Test
    public void storeActions() throws Exception {
        TestSupport.login("asha@example.com", "asha1234");
        HomeActivity home = start(null);
        menu(home).findItem(R.id.store_cart_item).getActionView().performClick();
        assertEquals(home.getString(R.string.cartnoitems), ShadowToast.getTextOfLatestToast());
        ListView store = home.findViewById(R.id.list_items);
        shadowOf(store).performItemClick(1);
        shadowOf(store).performItemClick(0);
        TestSupport.settle();
        menu(home).findItem(R.id.store_cart_item).getActionView().performClick();
        TestSupport.settle();
        assertEquals(home.getString(R.string.total) + ": 1098.0", shadowOf(dialog()).getTitle().toString());
        shadowOf(dialog()).clickOnItem(0); // removes the first course added
        TestSupport.settle();
        assertEquals("1", ((android.widget.TextView) menu(home).findItem(R.id.store_cart_item).getActionView()
                .findViewById(R.id.txtCount)).getText().toString());
        menu(home).findItem(R.id.store_cart_item).getActionView().performClick();
        TestSupport.settle();
        assertEquals(home.getString(R.string.total) + ": 499.0", shadowOf(dialog()).getTitle().toString());
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(View.GONE, menu(home).findItem(R.id.store_cart_item).getActionView().findViewById(R.id.txtCount).getVisibility());

        menu(home).findItem(R.id.app_notification).getActionView().performClick();
        assertEquals(NotificationActivity.class.getName(), startedName(home));
        shadowOf(home).clickMenuItem(R.id.store_search);
        assertEquals(SearchActivity.class.getName(), startedName(home));
        shadowOf(home).clickMenuItem(R.id.go_to_library);
        TestSupport.settle();
        assertTrue(shown(home) instanceof CoursesPagerFragment);
    }

    @Test
    public void libraryActions() throws Exception {
        TestSupport.login("asha@example.com", "asha1234");
        HomeActivity home = start("My Courses");
        assertTrue(menu(home).findItem(R.id.go_to_archive_courses).isVisible());
        shadowOf(home).clickMenuItem(R.id.go_to_archive_courses);
        assertEquals(ArchiveCoursesActivity.class.getName(), startedName(home));
        shadowOf(home).clickMenuItem(R.id.library_coupon_item);
        assertEquals(RedeemCouponActivity.class.getName(), startedName(home));

        select(home, R.id.nav_my_books);
        shadowOf(home).clickMenuItem(R.id.store_search);
        ((EditText) dialog().findViewById(R.id.edit_text)).setText("physics");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("physics", shown(home).requireArguments().getString("SEARCH_QUERY"));
        assertEquals(1, rows((MyEbooksFragment) shown(home)));
    }

    @Test
    public void theSalesRangeReloadsTheSales() throws Exception {
        TestSupport.login("ravi@example.com", "ravi1234");
        HomeActivity home = start(null);
        select(home, R.id.nav_affiliate_sales);
        Spinner range = (Spinner) menu(home).findItem(R.id.transaction_date_spinner).getActionView();
        range.getOnItemSelectedListener().onItemSelected(range, null, 1, 1); // "Last 30 days"
        TestSupport.settle();
        assertTrue(shown(home) instanceof TransactionsFragment);
        assertEquals("30days", shown(home).requireArguments().getString("DAYS"));
    }

    @Test
    public void loggedOutAccessCodeAsksForLogin() {
        HomeActivity home = start("My eBooks");
        shadowOf(home).clickMenuItem(R.id.library_coupon_item);
        assertEquals(home.getString(R.string.login_access_code_alert), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void newTermsAreShownUntilAccepted() throws Exception {
        TestSupport.login("asha@example.com", "asha1234");
        HomeActivity home = start(null);
        TermsDialogFragment terms = (TermsDialogFragment) home.getSupportFragmentManager().findFragmentByTag("");
        assertNotNull(terms);
        ((android.app.AlertDialog) terms.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals(1, TestSupport.session().getSavedInt("termsOfUseVersion", 0));
        home = start(null);
        assertNull(home.getSupportFragmentManager().findFragmentByTag(""));
    }

    @Test
    public void aForcedUpdateBlocksTheHomeScreen() throws Exception {
        HomeActivity home = start(null);
        assertNull(dialog());
        TestSupport.session().setString("organisation_json",
                TestSupport.session().getOrgConfig().put("androidAppUpdateType", "forceUpdate").toString());
        UpdateManager.publish(new UpdateInfo(UpdateInfo.UPDATE_AVAILABLE, UpdateInfo.IMMEDIATE));
        try {
            home = start(null);
            assertEquals(home.getString(R.string.update_app), shadowOf(dialog()).getTitle().toString());
            assertTrue(utils.AppUtils.forceUpdateActive);
        } finally {
            UpdateManager.publish(new UpdateInfo(UpdateInfo.UPDATE_NOT_AVAILABLE));
        }
    }
}
