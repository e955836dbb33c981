/*
 * Robolectric tests of the profile-completion path. They cover how login routes complete and
 * incomplete users, how the completion form checks the name, password and phone, and how OTP phone
 * verification and saving the profile open the home library. They also cover file fields and the
 * terms links. Every test starts from a freshly reset stub server. SignupForms supplies typing,
 * feature flags, profile-field filling and the server's stored user record.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.activity.SignupForms.serverUser;
import static com.galridex.reader.activity.SignupForms.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.harikrishnan.learners.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.mycourses.OtpDialogFragment;
import fragments.CoursesPagerFragment;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CompleteUserDetailsActivityTest {

    @Before
    public void freshServer() throws Exception {
        // Resetting before each test keeps a profile saved by one test from making another user
        // look complete.
        TestSupport.server().reset();
    }

    private static LoginActivity logIn(String email, String password) {
        // GO_TO_TAB is set to STORE so the test can check that the sign-up link passes it on.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("GO_TO_TAB", "STORE")).setup().get();
        type(login, R.id.login_email, email);
        type(login, R.id.login_password, password);
        login.findViewById(R.id.login_button).performClick();
        TestSupport.settle();
        return login;
    }

    @Test
    public void loginOpensProfileCompletionForIncompleteUsersAndOffersSignUp() throws Exception {
        TestSupport.loadOrgConfig();
        // The first account's profile counts as complete, so logging in starts no activity here.
        // Clearing the session then lets the second login start signed out.
        assertNull(shadowOf(logIn("asha@example.com", "asha1234")).getNextStartedActivity());
        TestSupport.session().clearUserData();
        LoginActivity login = logIn("neha@example.com", "neha1234");
        // The second account lacks profile data, so login routes it to profile completion.
        assertEquals(CompleteUserDetailsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        login.findViewById(R.id.login_signup_link).performClick();
        Intent signUp = shadowOf(login).getNextStartedActivity();
        assertEquals(UserSignUpActivity.class.getName(), signUp.getComponent().getClassName());
        assertEquals("STORE", signUp.getStringExtra("GO_TO_TAB"));
    }

    @Test
    public void completedProfileIsSavedAndHomeOpensOnTheLibrary() throws Exception {
        TestSupport.login("neha@example.com", "neha1234");
        // Turning phone verification on makes a valid submit go through the OTP dialog rather than
        // saving at once.
        SignupForms.setFeature("userMobileVerify", true);
        CompleteUserDetailsActivity activity = Robolectric.buildActivity(CompleteUserDetailsActivity.class).setup().get();
        // Back is refused on this screen: a toast appears and the activity keeps running.
        activity.onBackPressed();
        assertEquals("Complete your profile to continue", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        type(activity, R.id.fname, "Neha Singh");
        // A five-character password is one short of the six-character minimum, so the error shows
        // on the field's layout.
        type(activity, R.id.signup_password, "neha5");
        activity.findViewById(R.id.signup_button).performClick();
        assertEquals("The password needs at least 6 characters",
                ((TextInputLayout) activity.findViewById(R.id.input_layout_signup_password)).getError());
        type(activity, R.id.signup_password, "neha5678");
        activity.findViewById(R.id.signup_button).performClick();
        // Once the password is valid, the empty phone number is the next check to fail, and it
        // reports through a toast.
        assertEquals("Enter a valid phone number", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.phone_number_edt, "9811111111");
        SignupForms.fillProfileFields(activity);
        activity.findViewById(R.id.signup_button).performClick();
        TestSupport.settle();
        // The loop keeps the last fragment, and the cast assumes it is the OTP dialog. The code
        // typed into it is the one the stub server stored under the typed number with a +1 prefix.
        OtpDialogFragment dialog = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) dialog = (OtpDialogFragment) fragment;
        ((EditText) dialog.getDialog().findViewById(R.id.otp_input)).setText(TestSupport.server().data().getJSONObject("otps").getString("+19811111111"));
        dialog.getDialog().findViewById(R.id.otp_verify).performClick();
        // Settling lets the verify request and the profile save that follows it finish before the
        // server record is read.
        TestSupport.settle();

        JSONObject user = serverUser("neha@example.com");
        SignupForms.assertProfileFields(user);
        // Joining the values gives one assertion that shows all five at once. The phone is stored
        // with the +1 prefix and marked verified, and the city comes from the ipInfo object.
        assertEquals("Neha Singh|neha5678|+19811111111|true|Pune", user.getString("fname") + "|" + user.getString("password") + "|"
                + user.getString("phone") + "|" + user.getBoolean("phoneVerified") + "|" + user.getJSONObject("ipInfo").getString("city"));
        assertEquals("Neha Singh", TestSupport.session().getString("fname"));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("LIBRARY", home.getStringExtra("GO_TO_TAB"));
        // CLEAR_TASK is set, so home replaces the task instead of stacking above the profile
        // screen.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Opening home with the same intent checks that the LIBRARY tab really puts
        // CoursesPagerFragment in the content frame.
        HomeActivity library = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        TestSupport.settle();
        assertTrue(library.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CoursesPagerFragment);
    }

    @Test
    public void untypedFieldIsTextAndAnImageWithoutFilePathIsRefused() throws Exception {
        TestSupport.login("neha@example.com", "neha1234");
        SignupForms.untypeCity();
        CompleteUserDetailsActivity activity = Robolectric.buildActivity(CompleteUserDetailsActivity.class).setup().get();
        // With the city field's type removed, the form still builds it as an EditText.
        assertTrue(SignupForms.field(activity, "city") instanceof EditText);
        // A content URI that gives no file path is refused with a toast instead of being uploaded.
        SignupForms.pickImage(activity, "idProof", "content://gallery.test/documents/7");
        assertEquals("This file can not be used. Pick an image.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileFieldUploadsAndTermsLinksOpenWebPages() throws Exception {
        TestSupport.login("neha@example.com", "neha1234");
        CompleteUserDetailsActivity activity = Robolectric.buildActivity(CompleteUserDetailsActivity.class).setup().get();
        SignupForms.pickImage(activity, "idProof");
        // After a successful pick, the field shows the file name and the file indicator becomes
        // visible.
        assertEquals("id-card.png", ((EditText) SignupForms.field(activity, "idProof")).getText().toString());
        // keys().next() reads the first upload key, which would throw if nothing had been
        // uploaded. The key begins with the field name.
        assertTrue(TestSupport.server().data().getJSONObject("uploads").keys().next().startsWith("idProof-"));
        assertTrue(activity.findViewById(R.id.img_file).isShown());

        TextView terms = activity.findViewById(R.id.terms_of_use);
        // The spans come back in text order: the first is terms of use and the second is the
        // privacy policy, and each starts a WebviewActivity with a URL extra.
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
        links[0].onClick(terms);
        assertEquals("https://learners.example/termsofuse?mobile", shadowOf(activity).getNextStartedActivity().getStringExtra("URL"));
        links[1].onClick(terms);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("https://learners.example/privacypolicy?mobile", privacy.getStringExtra("URL"));
    }
}
