/*
 * Robolectric tests of buying courses, built on HomeTestBase. checkOutTwoCourses adds two store
 * rows to the cart, opens the cart from the toolbar, presses the dialog's checkout button and
 * returns the intent that was started. When signed in, that intent opens billing. When signed out,
 * it opens login, and logging in then opens billing. CartDialogFragment is a shared singleton,
 * emptied by the base class before each test, and the tests read its items to see what the cart
 * holds.
 */
package com.galridex.reader.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.AccountScreensTest;
import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.harikrishnan.learners.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.mycourses.CartDialogFragment;
import coursepage.CourseLandingPageActivity;
import payment.PaymentGateway;
import testsupport.TestSupport;
import utils.AppUtils;

/** The cart's checkout, signed in and signed out, and buying from a course's page. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest extends HomeTestBase {

    /** Picks the first two store courses and presses the cart's checkout; returns what it started. */
    private static Intent checkOutTwoCourses(HomeActivity home) {
        ListView store = home.findViewById(R.id.list_items);
        // Each store row clicked goes into the cart, which is why the signed-in test later finds
        // two items in it.
        shadowOf(store).performItemClick(0);
        shadowOf(store).performItemClick(1);
        TestSupport.settle();
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.store_cart_item).getActionView().performClick();
        TestSupport.settle();
        // In the cart dialog, the negative button is the checkout; the intent returned shows where
        // checkout leads.
        press(DialogInterface.BUTTON_NEGATIVE);
        return started(home);
    }

    @Test
    public void signedInCheckoutOpensBillingAndAnUnpaidPaymentChangesNothing() throws Exception {
        // The payment gateway is set to answer that payment did not go through, so pressing pay
        // must leave the cart and the enrolments as they were.
        PaymentGateway.answerPaid(false);
        TestSupport.login("asha@example.com", "asha1234");
        // The enrolments are kept as a string to compare with after payment, since any change to
        // the array changes its string.
        String enrolled = TestSupport.server().data().getJSONObject("enrolments").getJSONArray("u1001").toString();
        Intent billing = checkOutTwoCourses(start(null));
        assertEquals(BillingDetailsActivity.class.getName(), billing.getComponent().getClassName());

        // Billing is built from the captured intent so that it gets the extras checkout put in it.
        BillingDetailsActivity checkout = Robolectric.buildActivity(BillingDetailsActivity.class, billing).setup().get();
        checkout.findViewById(R.id.billing_pay).performClick();
        TestSupport.settle();
        assertEquals(2, CartDialogFragment.getInstance().getItems().size());
        assertEquals(enrolled, TestSupport.server().data().getJSONObject("enrolments").getJSONArray("u1001").toString());
    }

    @Test
    public void signedOutCheckoutLogsInThenOpensBilling() {
        Intent login = checkOutTwoCourses(start(null));
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The extra is the string "true", not a boolean, so it is read with getStringExtra.
        assertEquals("true", login.getStringExtra("IS_CART_READY"));

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) activity.findViewById(R.id.login_email)).setText("asha@example.com");
        ((EditText) activity.findViewById(R.id.login_password)).setText("asha1234");
        activity.findViewById(R.id.login_button).performClick();
        AccountScreensTest.settle(activity);
        // After login, the next screen that login starts is billing, which completes the checkout
        // the cart began.
        assertEquals(BillingDetailsActivity.class.getName(), started(activity).getComponent().getClassName());
    }

    @Test
    public void buyOnTheCoursePagePutsThatCourseInTheCart() {
        CourseLandingPageActivity page = Robolectric.buildActivity(CourseLandingPageActivity.class,
                AppUtils.getCourseWebIntent(ApplicationLevel.getInstance().getContext()).putExtra("COURSE_WEB_URL", "algebra-basics")).setup().get();
        // The page hides its shimmer placeholder once the course has loaded; the buy button is
        // pressed only after that.
        TestSupport.waitFor(() -> page.findViewById(R.id.shimmer_layout_vertical).getVisibility() == View.GONE);
        page.findViewById(R.id.buy_button).performClick();
        TestSupport.settle();
        assertEquals("c101", CartDialogFragment.getInstance().getItems().get(0).optString("_id"));
        // The cart dialog's title shows the total as a double, so a price of 499 appears as 499.0.
        assertEquals(page.getString(R.string.total) + ": 499.0", shadowOf(dialog()).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE); // the one cart leaves this page, as the app's do when they close
    }
}
