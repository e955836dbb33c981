/*
 * Tests sign-up on UserSignUpActivity against a freshly reset server with the organisation config
 * loaded. The cases are a full form with profile fields and a referral that lands signed in on the
 * store tab, one validation error at a time and a taken email, phone verification by code with
 * resend, an image upload for a file field, untyped fields, the terms links and the login button,
 * single sign-on, and a ready cart that ends in billing. Tests change the config through the
 * session before building the form, then act through form, type and submit. They read results from
 * the server's user records, toasts and started intents. The After step sets the payment answer
 * back to unpaid and empties the cart singleton, since both outlast a test.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.activity.SignupForms.field;
import static com.galridex.reader.activity.SignupForms.serverUser;
import static com.galridex.reader.activity.SignupForms.setFeature;
import static com.galridex.reader.activity.SignupForms.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.harikrishnan.learners.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.mycourses.CartDialogFragment;
import app.mycourses.OtpDialogFragment;
import fragments.StoreFragment;
import payment.PaymentGateway;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class UserSignUpActivityTest {

    @Before
    public void freshServer() throws Exception {
        TestSupport.server().reset();
        // The org config is loaded after the reset, so each test starts from the seeded
        // organisation settings that it then changes.
        TestSupport.loadOrgConfig();
    }

    @After
    public void unpaid() {
        // The gateway answer and the cart singleton are shared state, so resetting them stops the
        // billing test from affecting others.
        PaymentGateway.answerPaid(false);
        CartDialogFragment.getInstance().clearCart();
    }

    private UserSignUpActivity open(Intent intent) {
        return Robolectric.buildActivity(UserSignUpActivity.class, intent).setup().get();
    }

    /**
     * A form that passes the base checks: name, email, password and accepted terms. Tests add
     * fields or break them from here.
     */
    private UserSignUpActivity form(String name, String email, String password) {
        UserSignUpActivity activity = open(new Intent());
        type(activity, R.id.fname, name);
        type(activity, R.id.signup_email, email);
        type(activity, R.id.signup_password, password);
        ((CheckBox) activity.findViewById(R.id.terms_of_use)).setChecked(true);
        return activity;
    }

    private static void submit(UserSignUpActivity activity) {
        // Settling after the click lets server replies, toasts and started intents arrive before
        // the checks.
        activity.findViewById(R.id.signup_button).performClick();
        TestSupport.settle();
    }

    @Test
    public void signUpWithProfileFieldsLandsLoggedInOnHome() throws Exception {
        // Turned on before the form is built, so the form includes the marketing consent box that
        // is checked below.
        setFeature("marketingConsentRequired", true);
        UserSignUpActivity activity = form("Meera Nair", "meera@example.com", "meera@123");
        SignupForms.fillProfileFields(activity);
        // Clicked rather than setChecked, so the checkbox's click handling runs before the
        // referral code is typed.
        activity.findViewById(R.id.referral_checkbox).performClick();
        type(activity, R.id.referral_code, "RAVI10");
        ((CheckBox) activity.findViewById(R.id.marketing_consent)).setChecked(true);
        submit(activity);

        JSONObject user = serverUser("meera@example.com");
        SignupForms.assertProfileFields(user);
        // Name, password, referral code and consent are joined into one string, so a single
        // assertion covers all four as the server stored them.
        assertEquals("Meera Nair|meera@123|RAVI10|true", user.getString("fname") + "|" + user.getString("password")
                + "|" + user.getString("referralCode") + "|" + user.getBoolean("provideMarketingConsent"));
        // The app now holds the token the server gave the new user, so signing up also signs in.
        assertEquals(user.getString("authToken"), ApplicationLevel.getInstance().getAuthToken());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("STORE", home.getStringExtra("GO_TO_TAB"));
        assertTrue(activity.isFinishing());
        // Building HomeActivity from that intent checks that GO_TO_TAB STORE really shows
        // StoreFragment.
        HomeActivity store = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        TestSupport.settle();
        assertTrue(store.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof StoreFragment);
    }

    @Test
    public void formErrorsAndTakenEmailKeepTheUserOnTheForm() throws Exception {
        JSONObject org = TestSupport.session().getOrgConfig();
        // Index 1 of userProfileFields is made required; the phone toast that comes after the
        // password step shows it is the phone field.
        org.getJSONArray("userProfileFields").getJSONObject(1).put("isRequired", true);
        TestSupport.session().setString("organisation_json", org.toString());
        // Each submit fixes one problem and reveals the next, so the checks run in this order:
        // name, password, phone, email format, terms, and then the server's taken-email answer.
        // The email here has no domain and the password has no digit or sign.
        UserSignUpActivity activity = form("", "asha@", "meera");
        submit(activity);
        assertEquals("Enter your name", ((TextInputLayout) activity.findViewById(R.id.input_layout_fname)).getError());
        type(activity, R.id.fname, "Meera Nair");
        submit(activity);
        assertEquals("The password needs a letter, a digit and a sign",
                ((TextInputLayout) activity.findViewById(R.id.input_layout_signup_password)).getError());
        type(activity, R.id.signup_password, "meera@123");
        submit(activity);
        assertEquals("Enter a valid phone number", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.phone_number_edt, "9812345678");
        submit(activity);
        assertEquals("Enter a valid email address", ((TextInputLayout) activity.findViewById(R.id.input_layout_signup_email)).getError());
        type(activity, R.id.signup_email, "asha@example.com");
        ((CheckBox) activity.findViewById(R.id.terms_of_use)).setChecked(false);
        submit(activity);
        assertEquals("Accept the Terms of Use and Privacy Policy to sign up", ShadowToast.getTextOfLatestToast());
        ((CheckBox) activity.findViewById(R.id.terms_of_use)).setChecked(true);
        submit(activity);
        assertEquals("An account with this email already exists", ShadowToast.getTextOfLatestToast());
        // An empty auth token shows that no session was created for the refused sign-up.
        assertEquals("", ApplicationLevel.getInstance().getAuthToken());
        assertFalse(activity.isFinishing());
    }

    private static OtpDialogFragment otpDialog(UserSignUpActivity activity) {
        // Skips a dialog that is being removed, so after a resend only the one still showing is
        // returned; null when there is none.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OtpDialogFragment && !fragment.isRemoving()) return (OtpDialogFragment) fragment;
        }
        return null;
    }

    private static void enterCode(OtpDialogFragment dialog, String code) {
        ((EditText) dialog.getDialog().findViewById(R.id.otp_input)).setText(code);
        dialog.getDialog().findViewById(R.id.otp_verify).performClick();
        TestSupport.settle();
    }

    @Test
    public void phoneIsVerifiedByCodeWithResend() throws Exception {
        setFeature("userMobileVerify", true);
        UserSignUpActivity activity = form("Kiran Rao", "kiran@example.com", "kiran@123");
        type(activity, R.id.phone_number_edt, "9812345678");
        submit(activity);
        OtpDialogFragment dialog = otpDialog(activity);
        // The dialog shows the number with +1 in front, and the server files the sent code under
        // that same key.
        assertEquals("A code was sent to +19812345678", ((TextView) dialog.getDialog().findViewById(R.id.otp_message)).getText().toString());
        JSONObject codes = TestSupport.server().data().getJSONObject("otps");
        String sent = codes.getString("+19812345678");
        // Picks a code that surely differs from the one sent: 222222 when 111111 was sent,
        // otherwise 111111.
        enterCode(dialog, sent.equals("111111") ? "222222" : "111111");
        assertEquals("The code is not right", ShadowToast.getTextOfLatestToast());
        assertNull(serverUser("kiran@example.com"));

        // Resend stays disabled right after sending and becomes enabled once 30 seconds of
        // main-looper time pass.
        assertFalse(dialog.getDialog().findViewById(R.id.otp_resend).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(dialog.getDialog().findViewById(R.id.otp_resend).isEnabled());
        // The old code is removed, so the code read after resend must have been issued again.
        codes.remove("+19812345678");
        dialog.getDialog().findViewById(R.id.otp_resend).performClick();
        TestSupport.settle();
        // Looked up again, since the resend may have replaced the dialog.
        dialog = otpDialog(activity);
        enterCode(dialog, codes.getString("+19812345678"));
        JSONObject user = serverUser("kiran@example.com");
        assertEquals("+19812345678 true", user.getString("phone") + " " + user.getBoolean("phoneVerified"));
    }

    @Test
    public void fileFieldUploadsThePickedImage() throws Exception {
        UserSignUpActivity activity = form("Meera Nair", "meera@example.com", "meera@123");
        SignupForms.pickImage(activity, "idProof");
        assertEquals("id-card.png", ((EditText) field(activity, "idProof")).getText().toString());
        JSONObject uploads = TestSupport.server().data().getJSONObject("uploads");
        // The upload happens when the image is picked, before submit, and is stored as
        // idProof-…png; submitting sends that stored name as the field's value.
        String fileName = uploads.keys().next();
        assertTrue(fileName.startsWith("idProof-") && fileName.endsWith(".png"));
        submit(activity);
        assertEquals(fileName, serverUser("meera@example.com").getString("idProof"));
    }

    @Test
    public void untypedFieldIsTextAndAnImageWithoutFilePathIsRefused() throws Exception {
        // With its type removed the city field becomes an EditText, and a documents uri carries no
        // file path, so the pick is refused with a toast.
        SignupForms.untypeCity();
        UserSignUpActivity activity = form("Meera Nair", "meera@example.com", "meera@123");
        assertTrue(field(activity, "city") instanceof EditText);
        SignupForms.pickImage(activity, "idProof", "content://gallery.test/documents/7");
        assertEquals("This file can not be used. Pick an image.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void termsLinksOpenWebPagesAndAlreadyUserOpensLogin() {
        // These extras must be passed on unchanged to the login screen.
        Intent intent = new Intent().putExtra("GO_TO_TAB", "LIBRARY").putExtra("BOOK_ENTITY_FLAG", true);
        UserSignUpActivity activity = open(intent);
        CheckBox terms = activity.findViewById(R.id.terms_of_use);
        // The terms text holds clickable spans; clicking the first two each starts a
        // WebviewActivity, identified below by its TITLE and URL extras.
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
        links[0].onClick(terms);
        links[1].onClick(terms);
        Intent privacyPage = shadowOf(activity).getNextStartedActivity();
        Intent termsPage = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), termsPage.getComponent().getClassName());
        assertEquals("Terms of Use https://learners.example/termsofuse?mobile", termsPage.getStringExtra("TITLE") + " " + termsPage.getStringExtra("URL"));
        assertEquals("Privacy Policy https://learners.example/privacypolicy?mobile", privacyPage.getStringExtra("TITLE") + " " + privacyPage.getStringExtra("URL"));

        // Already a user opens login with the same GO_TO_TAB and BOOK_ENTITY_FLAG extras and
        // closes the sign-up screen.
        activity.findViewById(R.id.already_user_button).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getStringExtra("GO_TO_TAB").equals("LIBRARY") && login.getBooleanExtra("BOOK_ENTITY_FLAG", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void singleSignOnOrganisationsSignUpOnTheirOwnPage() throws Exception {
        // With ssoEnabled and an ssoSignupUrl set, the screen hands off to SSOActivity and
        // finishes, and SSOActivity's WebView loads that signup url.
        JSONObject org = TestSupport.session().getOrgConfig().put("ssoSignupUrl", "https://sso.learners.example/signup");
        org.getJSONObject("settings").put("ssoEnabled", true);
        TestSupport.session().setString("organisation_json", org.toString());
        UserSignUpActivity activity = open(new Intent());
        shadowOf(activity).getNextStartedActivity(); // the storage permission, asked after (the form is still built)
        Intent sso = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        SSOActivity page = Robolectric.buildActivity(SSOActivity.class, sso).setup().get();
        assertEquals("https://sso.learners.example/signup", shadowOf((WebView) page.findViewById(R.id.screen_webview)).getLastLoadedUrl());
    }

    @Test
    public void readyCartEndsInBillingWherePaymentIsNeeded() throws Exception {
        // IS_CART_READY is passed as the string true; after sign-up the screen goes to billing
        // instead of home.
        UserSignUpActivity activity = open(new Intent().putExtra("IS_CART_READY", "true"));
        type(activity, R.id.fname, "Meera Nair");
        type(activity, R.id.signup_email, "meera@example.com");
        type(activity, R.id.signup_password, "meera@123");
        ((CheckBox) activity.findViewById(R.id.terms_of_use)).setChecked(true);
        submit(activity);
        Intent billing = shadowOf(activity).getNextStartedActivity();
        assertEquals(BillingDetailsActivity.class.getName(), billing.getComponent().getClassName());

        // The item is added to the shared cart before billing is built. The total shows the price
        // as a double with the rupee sign, so 499 becomes ₹499.0.
        CartDialogFragment.getInstance().addItem(new JSONObject().put("_id", "c101").put("title", "Algebra Basics")
                .put("price", 499).put("currency", "INR"));
        BillingDetailsActivity checkout = Robolectric.buildActivity(BillingDetailsActivity.class, billing).setup().get();
        assertEquals("Total: ₹499.0", ((TextView) checkout.findViewById(R.id.billing_total)).getText().toString());
        checkout.findViewById(R.id.billing_pay).performClick();
        TestSupport.settle();
        // The gateway answers unpaid by default, so a message shows and the new user has no
        // enrolment.
        assertEquals("The payment was not completed. Nothing was charged.",
                ((TextView) checkout.findViewById(R.id.screen_message)).getText().toString());
        String userId = serverUser("meera@example.com").getString("userId");
        assertFalse(TestSupport.server().data().getJSONObject("enrolments").has(userId));

        // With a paid answer the second tap enrols the user in c101, empties the cart and finishes
        // the billing screen.
        PaymentGateway.answerPaid(true);
        checkout.findViewById(R.id.billing_pay).performClick();
        TestSupport.settle();
        assertEquals("[\"c101\"]", TestSupport.server().data().getJSONObject("enrolments").getJSONArray(userId).toString());
        assertTrue(CartDialogFragment.getInstance().isCartEmpty() && checkout.isFinishing());
    }
}
