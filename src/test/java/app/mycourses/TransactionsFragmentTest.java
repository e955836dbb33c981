/*
 * Robolectric tests of the sales list, each run in a bare AppCompatActivity after the test server
 * is reset and a seeded affiliate signs in. Every helper that triggers work (open, click,
 * pickDate) ends with TestSupport.settle, so the fragment's server calls finish before the views
 * are read. The expected numbers come from the seeded transactions: the 30-day range shows 17
 * transactions with 12 successful, and the 7-day range shows 14.
 */
package app.mycourses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.harikrishnan.learners.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import testsupport.TestSupport;

/** The Sales list, hosted as the home screen hosts it (a DAYS argument), for the seeded affiliate. */
@RunWith(RobolectricTestRunner.class)
public class TransactionsFragmentTest {
    /**
     * Recreated by every open call; the view helpers read from it.
     */
    private AppCompatActivity host;

    @Before
    public void signIn() throws Exception {
        TestSupport.server().reset();
        TestSupport.login("ravi@example.com", "ravi1234");
    }

    private void open(String days) {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TransactionsFragment fragment = new TransactionsFragment();
        Bundle args = new Bundle();
        args.putString("DAYS", days);
        fragment.setArguments(args);
        // commitNow attaches the fragment synchronously, so its view exists before settle waits
        // for its loads.
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        TestSupport.settle();
    }

    private String text(int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        host.findViewById(id).performClick();
        TestSupport.settle();
    }

    private int rows() {
        // Counts adapter items, not laid-out children, so it works without measure or layout.
        return ((RecyclerView) host.findViewById(R.id.transactions_recycler_view)).getAdapter().getItemCount();
    }

    @Test
    public void loadsTheRangeTheArgumentGivesAndReloadsOnAnotherPreset() {
        open("30days");
        assertEquals("17", text(R.id.total_transactions_text_view));
        assertEquals("12", text(R.id.successful_transactions_text_view));
        assertEquals("₹7087.0", text(R.id.transaction_amount_text_view));
        // In this data the commission shown is a fifth of the amount: 7087.0 × 0.2 = 1417.4.
        assertEquals("₹1417.4", text(R.id.affiliate_commission_text_view));
        assertEquals(12, rows());
        RecyclerView list = host.findViewById(R.id.transactions_recycler_view);
        // RecyclerView creates child views only on layout; without these calls getChildAt(0) would
        // be null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("Algebra Basics", ((TextView) list.getChildAt(0).findViewById(R.id.transaction_items)).getText().toString());

        ((Spinner) host.findViewById(R.id.date_spinner)).setSelection(0);
        TestSupport.settle();
        // Spinner position 0 gives the figures the 7days argument gives elsewhere: 14 total, 10
        // successful.
        assertEquals("14", text(R.id.total_transactions_text_view));
        assertEquals("10", text(R.id.successful_transactions_text_view));
    }

    @Test
    public void anotherRangeChosenWhileALoadRunsShowsOnlyItsRows() {
        open("30days");
        Spinner spinner = host.findViewById(R.id.date_spinner);
        // The listener is called twice without settling, so the first load is still in flight when
        // position 1 is chosen. Only position 1's figures (the 30-day ones) may appear afterwards.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
        TestSupport.settle();
        assertEquals("17", text(R.id.total_transactions_text_view));
        assertEquals(12, rows());
    }

    @Test
    public void aRecreatedViewShowsTheListAgain() {
        open("7days");
        Fragment fragment = host.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Detach then attach destroys and rebuilds the view while keeping the fragment instance,
        // so the list must be filled again for the new view.
        host.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        TestSupport.settle();
        assertEquals("14", text(R.id.total_transactions_text_view));
        assertEquals(12, rows());
    }

    @Test
    public void customRangeLoadsTheChosenDaysOnlyOnceBothAreSet() {
        open("date_range");
        // The date_range argument shows the pickers and loads no rows until a range is applied.
        assertEquals(View.VISIBLE, host.findViewById(R.id.date_picker_container).getVisibility());
        assertEquals(0, rows());
        click(R.id.date_range_button);
        // Applying with no from date only toasts; nothing loads.
        assertEquals("Please choose a from date", ShadowToast.getTextOfLatestToast());

        // Picks a range from 45 to 35 days before today, a window that holds one seeded
        // transaction.
        pickDate(R.id.from_date_calendar, 45);
        pickDate(R.id.to_date_calendar, 35);
        click(R.id.date_range_button);
        assertEquals("1", text(R.id.total_transactions_text_view));
        assertEquals(1, rows());
    }

    private void pickDate(int calendarIcon, int daysAgo) {
        click(calendarIcon);
        // The date is computed from the current clock, then set in the latest DatePickerDialog and
        // confirmed with its positive button.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
    }

    @Test
    public void filtersFromTheSheetAndTheirTags() {
        open("7days");
        TransactionFiltersSheet sheet = openSheet();
        sheet.requireView().findViewById(R.id.status_success).performClick();
        sheet.requireView().findViewById(R.id.channel_web).performClick();
        sheet.requireView().findViewById(R.id.apply_filters_button).performClick();
        TestSupport.settle();
        // Success status plus the web channel narrows the 14 of the 7-day range to 5.
        assertEquals("5", text(R.id.total_transactions_text_view));
        assertEquals("Success", text(R.id.status_tag_text));

        click(R.id.status_tag_icon);
        // Closing the status tag removes only that filter (7 remain) and hides its tag.
        assertEquals("7", text(R.id.total_transactions_text_view));
        assertEquals(View.GONE, host.findViewById(R.id.status_tag_parent).getVisibility());

        sheet = openSheet();
        Spinner items = sheet.requireView().findViewById(R.id.item_spinner);
        // The item spinner lists courses; position 2 is the one selected next.
        assertEquals("Physics for Beginners", items.getItemAtPosition(2));
        items.setSelection(2);
        sheet.requireView().findViewById(R.id.apply_filters_button).performClick();
        TestSupport.settle();
        assertEquals("5", text(R.id.total_transactions_text_view));
        assertEquals("Physics for Beginners", text(R.id.item_tag_text));

        openSheet().requireView().findViewById(R.id.reset_filters_button).performClick();
        TestSupport.settle();
        // Reset clears every filter: the total returns to 14 and the whole tag row is hidden.
        assertEquals("14", text(R.id.total_transactions_text_view));
        assertEquals(View.GONE, host.findViewById(R.id.tags_parent).getVisibility());

        sheet = openSheet();
        sheet.requireView().findViewById(R.id.status_initiated).performClick();
        sheet.requireView().findViewById(R.id.apply_filters_button).performClick();
        TestSupport.settle();
        // With the initiated status only, the successful count must be 0.
        assertEquals("0", text(R.id.successful_transactions_text_view));
    }

    private TransactionFiltersSheet openSheet() {
        click(R.id.filter_btn);
        // The sheet is found by the fragment tag it is shown with after the filter button is
        // clicked.
        return (TransactionFiltersSheet) host.getSupportFragmentManager().findFragmentByTag("TransactionFiltersBottomSheet");
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        open("7days");
        assertEquals(12, rows());
        RecyclerView list = host.findViewById(R.id.transactions_recycler_view);
        // Scrolling to the last of the first 12 rows and laying out lets the list reach its end,
        // which loads the next page: 2 more rows, 14 in all.
        list.scrollToPosition(11);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TestSupport.settle();
        assertEquals(14, rows());
    }

    @Test
    public void tokenMismatchLogsOut() {
        // The token is replaced before the screen opens, so its first request is refused; the host
        // must finish and the session must be signed out.
        ApplicationLevel.getInstance().setAuthToken("stale-token");
        open("7days");
        assertTrue(host.isFinishing());
        assertFalse(TestSupport.session().isLoggedIn());
    }

    @Test
    public void noAnswerFromTheServerShowsAnError() throws Exception {
        // Port 1 on loopback, where nothing listens, so every request fails to connect.
        System.setProperty("readerapi.url", "http://127.0.0.1:1/readerapi/");
        try {
            open("7days");
        } finally {
            // TestSupport.server() is called in finally, so it runs even if open throws.
            TestSupport.server();
        }
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
        // A failed connection shows the generic error and leaves the list empty.
        assertEquals(0, rows());
    }
}
