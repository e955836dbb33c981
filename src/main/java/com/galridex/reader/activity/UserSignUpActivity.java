/*
 * Runs the sign-up screen for both email-and-password and social-provider registration, and builds
 * extra inputs at runtime from the org config's userProfileFields. onCreate wires the fixed views
 * and inflates one view per signup field, tagging each with its field key so that submitSignUp can
 * find it again with findViewWithTag and copy its value into the shared userPayload. submitSignUp
 * validates the input and may detour through an OTP round trip: SendOtpTask stores the server's
 * code in expectedOtp, and onOtpEntered compares against it and re-enters submitSignUp. SignUpTask
 * then creates the user, logs in with the same identity, fetches the full profile and navigates
 * onward. File fields are uploaded separately through pickImage, onActivityResult and uploadFile,
 * which record the server file name for each key in uploadedFiles.
 */
package com.galridex.reader.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.harikrishnan.learners.R;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.onboarding.activities.LoginActivity;

import utils.AppUtils;
import utils.AppPreferences;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.mycourses.OtpDialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.ApiClient;
import network.ApiResponse;

public class UserSignUpActivity extends AppCompatActivity implements OtpDialogFragment.OtpListener {
    private ApplicationLevel appLevel;
    private AppPreferences appSettings;
    private EditText passwordEdit;
    private EditText emailEdit;
    private EditText nameEdit;
    private EditText referralEdit;
    private CheckBox termsCheckBox;
    /**
     * True when the launching intent carries a "group" extra. Name and email then come from the
     * intent, and the password and its validation are skipped.
     */
    private Boolean isSocialSignup=false;
    /**
     * Forwarded to the login and SSO screens. The value "true" sends the user to billing after a
     * successful sign-up.
     */
    private String cartReadyExtra;
    /**
     * When true and no course URL is set, a successful sign-up only finishes this screen instead
     * of opening HomeActivity.
     */
    private boolean bookEntityFlag;
    private String goToTab;
    private String courseWebUrl;

    /**
     * Set in onCreate when at least one config field has isPartOfSignup, even if that field is
     * only fname. It gates the collection of dynamic values in submitSignUp.
     */
    private boolean hasProfileFields = false;
    /**
     * Set when a signup field keyed "phone" exists. It controls whether the phone container is
     * visible, the phone checks and the OTP step.
     */
    private boolean hasPhoneField = false;

    String privacyPolicyUrl = "";
    String termsOfUseUrl = "";
    String phoneLabel = "";
    /**
     * Shared by submitSignUp, which adds the dynamic field values, and SignUpTask, which adds
     * credentials, role and source. It is never recreated, so a repeated attempt overwrites the
     * keys it puts again and keeps the ones it does not.
     */
    JSONObject userPayload = new JSONObject();
    /**
     * Set in onCreate from the package name. It adds a 10-character input filter and a length
     * check on non-empty phone numbers.
     */
    private boolean requiresTenDigitPhone = false;

    /**
     * Overwritten with today's date each time a date picker opens; these values only seed the
     * picker's initial selection.
     */
    private int pickerYear, pickerMonth, pickerDay;
    private boolean isPhoneRequired = false;
    private LinearLayout innerContainer;
    /**
     * Maps a file field key to the file name the upload endpoint returned. It is read when
     * building the payload for file fields whose text box is non-empty.
     */
    private final HashMap<String, String> uploadedFiles = new HashMap<>();
    /**
     * Shared by the upload and sign-up tasks, each of which creates it lazily when it is null.
     */
    public ProgressDialog progressDialog;
    /**
     * Key of the file field whose upload button was tapped. It is set before any permission
     * request or picker launch and read back in onActivityResult.
     */
    private String pendingUploadField;
    private SignUpTask signUpTask;
    private TextInputLayout emailLayout, nameLayout, passwordLayout;
    /**
     * Set by onOtpResend so that SendOtpTask's completion tells the dialog a new code went out; it
     * is cleared there after use.
     */
    boolean otpRequested = false;

    private OtpDialogFragment otpDialog;
    private SendOtpTask sendOtpTask;

    private CountryCodePicker countryCodePicker;
    private CheckBox marketingCheckBox;
    private EditText phoneEdit;

    /**
     * OTP returned by the send endpoint. It stays null until a send succeeds, and onOtpEntered
     * rejects every entry while it is null.
     */
    private String expectedOtp;

    /**
     * Checks only that the trimmed email is non-empty; the format check happens later in
     * submitSignUp through AppUtils.isValidEmail. FieldTextWatcher also calls this on every edit,
     * so the error appears and clears as the user types.
     */
    private boolean validateEmail() {
        String email = emailEdit.getText().toString().trim();

        if (email.isEmpty()) {
            emailLayout.setError(appLevel.getLabel(R.string.valid_email_id_alert, "valid_email_id_alert"));
            focusView(emailEdit);
            return false;
        } else {
            // Clearing the error and disabling it also removes the space TextInputLayout reserves
            // for the error text.
            emailLayout.setError(null);
            emailLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Returns false, shows the label-driven error and moves focus to the name box when the trimmed
     * name is empty.
     */
    private boolean validateName() {
        String name = nameEdit.getText().toString().trim();

        if (name.isEmpty()) {
            nameLayout.setError(appLevel.getLabel(R.string.valid_name_alert, "valid_name_alert"));
            focusView(nameEdit);
            return false;
        } else {
            nameLayout.setError(null);
            nameLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Checks emptiness first and then AppUtils.isValidPassword on the trimmed text, so the first
     * failing rule decides which error message is shown.
     */
    private boolean validatePassword() {
        String password = passwordEdit.getText().toString().trim();

        if (password.isEmpty()) {
            passwordLayout.setError(appLevel.getLabel(R.string.please_enter_password, "please_enter_password"));
            focusView(passwordEdit);
            return false;
        } else if (!AppUtils.isValidPassword(password)) {
            passwordLayout.setError(appLevel.getLabel(R.string.error_password_character, "error_password_character"));
            focusView(passwordEdit);
            return false;
        } else {
            passwordLayout.setError(null);
            passwordLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Cancels any send that is still running, so only the newest task writes expectedOtp and
     * updates the dialog, then starts a fresh send and shows the dialog. An existing fragment is
     * reused; if it is still added it is dismissed first, because show must not be called on an
     * attached fragment.
     */
    private void showOtpDialog(String phone, String email) {
        if(sendOtpTask != null)
            sendOtpTask.cancel(true);
        sendOtpTask = new SendOtpTask();
        // Runs on the thread pool rather than the default serial executor, so the send is not
        // queued behind another AsyncTask such as a file upload.
        sendOtpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phone, email);

        if(otpDialog == null)
            otpDialog = new OtpDialogFragment();
        else if(otpDialog.isAdded())
            otpDialog.dismiss();

        otpDialog.setOtpListener(this);
        // The dialog cannot be cancelled, so the user must either enter a code or ask for a
        // resend.
        otpDialog.setCancelable(false);
        otpDialog.show(getSupportFragmentManager(), otpDialog.getTag());
    }

    /**
     * showOtpDialog allows the OTP detour, and signUp marks the phone as verified in the payload.
     * The sign-up button and onOtpResend pass (true, false); a matching OTP passes (false, true),
     * so validation runs again and the request is then sent directly.
     */
    private void submitSignUp(boolean showOtpDialog, boolean signUp) {

        // Social sign-ups skip these checks because name and email are prefilled and disabled and
        // the password box is hidden.
        if(!isSocialSignup) {
            if (!validateName()) {
                return;
            }
            if (!validateEmail()) {
                return;
            }
            if (!validatePassword()) {
                return;
            }
        }

        String password = null;
        String name = null;
        // A required phone that is still empty stops the sign-up here with a toast, before any
        // email or profile handling.
        if(hasPhoneField && isPhoneRequired && phoneEdit.getText().toString().isEmpty()){
            Toast.makeText(this, appLevel.getLabel(R.string.valid_phone_number_alert, "valid_phone_number_alert"),
                    Toast.LENGTH_SHORT).show();
        }
        else if((requiresTenDigitPhone && hasPhoneField && phoneEdit.getText().length() > 0 && phoneEdit.getText().length()!= 10)){
            Toast.makeText(this, appLevel.getLabel(R.string.valid_10_digit_phone_number_alert, "valid_10_digit_phone_number_alert"),
                    Toast.LENGTH_SHORT).show();
        }

        else {
            String email = emailEdit.getText().toString().trim();

            password = passwordEdit.getText().toString();
            name = nameEdit.getText().toString();

            String missingFields = "";
            // The email format is checked only for non-social sign-ups; a social email arrives
            // from the provider in the intent.
            if (!isSocialSignup && !AppUtils.isValidEmail(email)) {
                emailLayout.setError(appLevel.getLabel(R.string.valid_email_id_alert, "valid_email_id_alert"));
                focusView(emailEdit);
            } else {
                if(hasProfileFields){
                    // this is a dynamic field. get and save the values.
                    try {
                        // Reads the same config that onCreate used to build the views, so the keys
                        // here match the tags on the inflated views.
                        JSONArray userProfileFields = appSettings.getOrgConfig().getJSONArray("userProfileFields");
                        for (int i = 0; i < userProfileFields.length(); i++) {
                            JSONObject field = userProfileFields.getJSONObject(i);

                            boolean isPartOfSignup = field.optBoolean("isPartOfSignup", false);

                            if(isPartOfSignup) {
                                String key = field.getString("key");
                                boolean isMandatory = field.optBoolean("isRequired", false);

                                // fname is skipped because SignUpTask sends the fixed name box's
                                // text under that key.
                                if (key.equalsIgnoreCase("fname")) {
                                    continue;
                                } else if (key.equalsIgnoreCase("phone")) {
                                    String phone = "";
                                    if (!phoneEdit.getText().toString().isEmpty()) {
                                        // Joins the picker's plus-prefixed country code with the
                                        // typed digits and removes spaces. For example, "+1" and
                                        // "555 0100" become "+15550100".
                                        phone = countryCodePicker.getSelectedCountryCodeWithPlus() + phoneEdit.getText();
                                        phone = phone.replaceAll(" ", "");
                                        userPayload.put(key, phone);
                                        // True only on the pass made after onOtpEntered matched
                                        // the code.
                                        userPayload.put("phoneVerified", signUp);
                                    } else {
                                        // An empty optional phone is still sent, as an empty
                                        // string.
                                        userPayload.put("phone", "");
                                    }

                                } else {
                                    // Finds the view by the key tag it received in onCreate; the
                                    // first match in innerContainer is used.
                                    View view = innerContainer.findViewWithTag(key);
                                    // The file field's text box only shows the local file name.
                                    // What is sent is the server-side name that uploadFile stored
                                    // in uploadedFiles.
                                    if (view instanceof EditText && field.has("type") && field.getString("type").equalsIgnoreCase("file")) {
                                        if (((EditText) view).getText().length() > 0)
                                            userPayload.put(key, uploadedFiles.get(key));
                                        else if (isMandatory) {
                                            missingFields += ", ";
                                            missingFields += field.getString("displayName");
                                        }
                                    } else if (view instanceof EditText) {
                                        EditText editText = (EditText) view;
                                        if (editText.getText().length() > 0)
                                            userPayload.put(key, editText.getText());
                                        else if (isMandatory) {
                                            missingFields += ", ";
                                            missingFields += field.getString("displayName");
                                        }
                                    } else if (view instanceof Spinner) {
                                        Spinner spinner = (Spinner) view;
                                        // The item text equal to the field's displayName counts as
                                        // "nothing chosen", so a mandatory list left on that item
                                        // is reported as missing; an optional one sends that text.
                                        if (isMandatory && spinner.getSelectedItem().toString().equalsIgnoreCase(field.getString("displayName"))) {
                                            missingFields += ", ";
                                            missingFields += field.getString("displayName");
                                        } else {
                                            userPayload.put(key, spinner.getSelectedItem().toString());
                                        }
                                    } else if (view instanceof RadioGroup) {
                                        RadioGroup radio = (RadioGroup) view;
                                        int selectedId = radio.getCheckedRadioButtonId();
                                        // getCheckedRadioButtonId returns -1 when nothing is
                                        // checked, and the lookup then yields null, which makes
                                        // the field missing when it is mandatory.
                                        RadioButton radioButton = radio.findViewById(selectedId);

                                        if (radioButton != null) {
                                            userPayload.put(key, radioButton.getText().toString());
                                        } else if (isMandatory) {
                                            missingFields += ", ";
                                            missingFields += field.getString("displayName");
                                        }
                                    }
                                }
                            }
                        }

                        // missingFields is built as ", A, B". substring(1) drops the leading
                        // comma, giving " A, B" for the formatted "please enter" message, and the
                        // sign-up stops.
                        if (missingFields.length() != 0) {
                            String message = appLevel.getFormattedLabel(R.string.please_enter_s, "please_enter_s", missingFields.substring(1));
                            AppUtils.showMessage(UserSignUpActivity.this, appLevel.getLabel(R.string.error, "error"), message);
                            return;
                        }
                    }
                    catch (JSONException e){
                        e.printStackTrace();
                    }
                }

                // Nothing is sent until the terms checkbox is ticked; otherwise only a toast is
                // shown.
                if (termsCheckBox.isChecked()) {

                    boolean showDialog = true;
                    // The OTP detour applies only when this call allows it, a phone field exists
                    // and the userMobileVerify feature is on.
                    if(showOtpDialog && hasPhoneField && appSettings.isFeatureEnabled("userMobileVerify")){
                        String phone = phoneEdit.getText().toString();
                        if(!phone.isEmpty()) {
                            // Sign-up is deferred here; it resumes only when onOtpEntered receives
                            // a matching code.
                            showOtpDialog(countryCodePicker.getSelectedCountryCodeWithPlus() + phone, email);
                            showDialog = false;
                        }
                        else
                        if(!isPhoneRequired){
                            // An optional phone left empty skips the OTP step and signs up
                            // immediately.
                            showDialog = true;
                        }
                        else {
                            AppUtils.showMessage(this, appLevel.getLabel(R.string.error, "error"),
                                    appLevel.getLabel(R.string.valid_phone_number_alert, "valid_phone_number_alert"));
                            showDialog = false;
                        }
                    }

                    // Reached with showDialog true either when no OTP is needed or after a code
                    // has been verified, since that pass calls with showOtpDialog false.
                    if(showDialog) {
                        signUpTask = new SignUpTask();
                        signUpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email, password, name);

                    }
                } else {
                    Toast.makeText(this, appLevel.getLabel(R.string.accept_terms_and_privacy, "accept_terms_and_privacy"), Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Revalidates a field after each edit so errors appear and clear as the user types.
     */
    private class FieldTextWatcher implements TextWatcher {
        private View view;

        private FieldTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        public void afterTextChanged(Editable editable) {
            // Only the email and password ids trigger validation; any other view passed in, such
            // as the name box, does nothing.
            switch (view.getId()) {
                case R.id.signup_email:
                    validateEmail();
                    break;
                case R.id.signup_password:
                    validatePassword();
                    break;
            }
        }
    }

    /**
     * Only toggles visibility. SignUpTask reads the referral text whether or not the box is shown.
     */
    private void onReferralCheckChanged(View view) {
        if (((CheckBox) view).isChecked()) {
            referralEdit.setVisibility(View.VISIBLE);
        } else {
            referralEdit.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the image pick for the given field key; the tapped view is not needed.
     */
    private void onFileUploadClicked(String key, View view) {
        pickImage(key);
    }
    /**
     * DatePicker months are zero-based, hence the +1. Month and day are zero-padded, so month 0
     * and day 5 become "01" and "05", giving a year-MM-dd string.
     */
    private static void setDateText(EditText editText, DatePicker datePicker, int year, int monthOfYear, int dayOfMonth){
        monthOfYear = monthOfYear + 1;
        String formattedMonth = "" + monthOfYear;
        String formattedDayOfMonth = "" + dayOfMonth;

        if(monthOfYear < 10){
            formattedMonth = "0" + monthOfYear;
        }
        if(dayOfMonth < 10){
            formattedDayOfMonth = "0" + dayOfMonth;
        }
        editText.setText(year + "-" + formattedMonth + "-" + formattedDayOfMonth);
    }
    /**
     * Opens a dialog seeded with today's date; the chosen date is written into the given box
     * through setDateText.
     */
    private void showDatePicker(EditText editText, View view){
        final Calendar cal = Calendar.getInstance();
        pickerYear = cal.get(Calendar.YEAR);
        pickerMonth = cal.get(Calendar.MONTH);
        pickerDay = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,  (picker, year, month, day) -> setDateText(editText, picker, year, month, day), pickerYear, pickerMonth, pickerDay);
        datePickerDialog.show();

    }

    private void onSignUpClick(View view) {
        submitSignUp(true, false);
    }

    /**
     * Forwards the cart, book and tab extras to login and finishes this screen so Back does not
     * return here. The optional extras are added only when present.
     */
    private void openLogin(View view) {
        Intent intent = new Intent(UserSignUpActivity.this, LoginActivity.class);
        intent.putExtra("IS_CART_READY", cartReadyExtra);
        intent.putExtra("BOOK_ENTITY_FLAG", bookEntityFlag);
        if(goToTab != null)
            intent.putExtra("GO_TO_TAB", goToTab);
        if(courseWebUrl != null)
            intent.putExtra("COURSE_WEB_URL", courseWebUrl);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
    }

    /**
     * Forces the soft keyboard visible only when the view actually took focus.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Records the field key first because the permission branch returns early. Storage access is
     * checked on Android M and later, and Android 13 and later use READ_MEDIA_IMAGES instead.
     */
    private void pickImage(String field) {
        pendingUploadField = field;
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
            }
            // When permission is missing, this requests it with code 1 and returns without opening
            // the picker; picking starts only on a later call once permission is granted.
            if (!AppUtils.hasPermissions(this, permissions)) {
                ActivityCompat.requestPermissions(this, permissions, 1);
                return;
            }

            intent = new Intent();
        } else {
            intent = new Intent();
        }
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        // Uses request code 0. onActivityResult does not check the code and treats any OK result
        // as a picked image.
        startActivityForResult(Intent.createChooser(intent, appLevel.getLabel(R.string.select_image, "select_image")), 0);
    }

    /**
     * Dismisses the current dialog and drops the reference so that showOtpDialog builds a fresh
     * fragment. Then it re-runs the whole submission, which revalidates the input and sends a new
     * code.
     */
    @Override
    public void onOtpResend() {
        if(otpDialog != null) {
            otpDialog.getDialog().dismiss();
            otpDialog = null;
        }

        otpRequested = true;
        UserSignUpActivity.this.submitSignUp(true, false);
    }

    @Override
    public void onOtpEntered(String otp) {
        // A match re-enters submitSignUp with OTP disabled and phoneVerified set. A mismatch, or
        // no code yet because no send has succeeded, shows a toast and leaves the dialog open.
        if(expectedOtp != null && expectedOtp.equals(otp))
            submitSignUp(false, true);
        else
            Toast.makeText(UserSignUpActivity.this, appLevel.getLabel(R.string.invalid_otp, "invalid_otp"), Toast.LENGTH_LONG).show();
    }

    /**
     * Produces "true" on success, "false" on a transport or HTTP failure, or the server's message
     * text when the server declined to send.
     */
    private class SendOtpTask extends AsyncTask<String, Void, String> {

        String phoneNumber;

        @Override
        protected String doInBackground(String... params) {
            // If post throws, the response keeps AppUtils.DEFAULT_RESPONSE_CODE, the status check
            // fails and the result stays "false".
            String str = "false";
            ApiResponse webStringResponse = new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);
            Map<String, String> requestParams = new HashMap<>();
            // Keeps the phone number with its spaces for the "sent on" message; only the request
            // value has spaces stripped.
            phoneNumber = params[0];
            requestParams.put("email", params[1]);
            requestParams.put("phone", params[0].replaceAll(" ", ""));
            requestParams.put("token", "YOUR_OTP_API_TOKEN");
            try {
                webStringResponse = ApiClient.post("signup/mobile/sendotp", requestParams);
            } catch (IllegalStateException e2) {
                e2.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            // "true" is set before parsing, so a malformed 200 body still reports success but
            // leaves expectedOtp unchanged.
            if (webStringResponse.getStatusCode() == 200) {
                str = "true";
                try {
                    JSONObject jsonObject = new JSONObject(webStringResponse.getBody());
                    boolean sent = jsonObject.getBoolean("response");

                    if(sent){
                        // Written on the background thread and read later on the main thread in
                        // onOtpEntered.
                        expectedOtp = jsonObject.getString("otp");
                    }
                    else {
                        // When the response flag is false, the server's message becomes the result
                        // and is shown as a toast.
                        str = jsonObject.getString("message");
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            }
            return str;
        }

        @Override
        protected void onPostExecute(String s) {
            // showOtpDialog assigns otpDialog on the main thread before this callback can run, so
            // the resend notice reaches the current dialog.
            if(otpRequested){
                otpRequested = false;
                otpDialog.onOtpResent();
            }
            if (s.equals("true")) {
                otpDialog.setMessage(appLevel.getFormattedLabel(R.string.otp_sent_on, "otp_sent_on", phoneNumber));
            }
            else if(s.equals("false")){
                // On failure the dialog is dismissed and the reference dropped, so the next
                // attempt creates a new fragment.
                if(otpDialog != null && otpDialog.getDialog() != null){
                    otpDialog.getDialog().dismiss();
                    otpDialog = null;
                }
                Toast.makeText(UserSignUpActivity.this, appLevel.getLabel(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
            else {
                if(otpDialog != null && otpDialog.getDialog() != null){
                    otpDialog.getDialog().dismiss();
                    otpDialog = null;
                }
                Toast.makeText(UserSignUpActivity.this, s, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Replaces any existing filters on the phone box with a single 10-character limit.
     */
    public void limitPhoneLength(){
        InputFilter[] PERMITTED_LENGTH = { new InputFilter.LengthFilter(10) };
        phoneEdit.setFilters(PERMITTED_LENGTH);
    }

    /**
     * Posts the image bytes to /myprofile/upload/ followed by the field key. It runs on the
     * default serial executor and reports "true" only when the response is 200 and contains a
     * fileName; any exception yields "false".
     */
    public void uploadFile(String key, String fileName, String contentType, byte[] data) {
        new AsyncTask<Void, Void, String>() {

            String uploadedFileName;

            @Override
            protected String doInBackground(Void... voids) {
                String str = "false";
                try {
                    ApiResponse response = ApiClient.uploadFile("/myprofile/upload/" + key, new HashMap<>(), data, fileName, contentType);

                    if (response.getStatusCode() == 200) {
                        JSONObject resultJSON = new JSONObject(response.getBody());
                        uploadedFileName = resultJSON.getString("fileName");
                        str = "true";
                    }

                    return str;
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                return str;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The dialog is dismissed and nulled, so the next task builds its own dialog with
                // its own message.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (result.equalsIgnoreCase("true")) {
                    // Stores the server name for the payload and shows the local name in the
                    // tagged box. That non-empty text is what submitSignUp takes as "file
                    // provided".
                    uploadedFiles.put(key, uploadedFileName);
                    ((EditText) innerContainer.findViewWithTag(key)).setText(fileName);
                }
                else
                    Toast.makeText(UserSignUpActivity.this, appLevel.getLabel(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Created once with no cancel on back or outside touch, so the user waits for the
                // upload to finish.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(UserSignUpActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(appLevel.getLabel(R.string.updating, "updating"));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }.execute(null, null, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Resolves the picked URI to a file path through the MediaStore DATA column, decodes a
        // downsampled bitmap and uploads it for pendingUploadField.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = null;
            if (data.getData() != null) {
                Uri dataUri = data.getData();
                String imagePath = "";
                String fNameReal = "";
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(dataUri, filePathColumn, null, null, null);
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // The path stays empty when the column is absent or the cursor has no rows. In
                    // that case no bitmap is decoded, and the unsupported-file toast follows.
                    if (columnIndex >= 0 && cursor.moveToFirst())
                        imagePath = cursor.getString(columnIndex);
                    cursor.close();
                    if (imagePath != null && imagePath.length() > 0) {
                        fNameReal = imagePath.substring(imagePath.lastIndexOf("/") + 1);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first decode reads only the image dimensions into options, without
                        // allocating pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imagePath, options);
                        int imageHeight = 120;
                        int imageWidth = 120;
                        // Sample size comes from AppUtils for a 120x120 target and is capped at 8.
                        // For example, a 4000x3000 image decoded at 8 comes out at 500x375.
                        options.inSampleSize = Math.min(AppUtils.calculateInSampleSize(options, imageWidth, imageHeight), 8);
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFile(imagePath, options);
                    }
                }
                String contentType = getContentResolver().getType(data.getData());
                // The upload is skipped without a message when any of the decoded bitmap, the file
                // name or the pending key is missing; only the missing-bitmap case shows the toast
                // below.
                if (bitmap == null || fNameReal.isEmpty() || pendingUploadField == null || pendingUploadField.length() <= 0) {
                } else {
                    uploadFile(pendingUploadField, fNameReal, contentType, AppUtils.compressBitmap(bitmap, 100));

                }
            }
            // Also reached when the result carried no URI at all, since bitmap is then still null.
            if (bitmap == null) {
                Toast.makeText(UserSignUpActivity.this,
                        appLevel.getLabel(R.string.unsupported_file_alert, "unsupported_file_alert"),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appSettings = AppPreferences.getInstance(getApplicationContext());
        appLevel = ApplicationLevel.getInstance();
        // FLAG_SECURE keeps the screen out of screenshots and screen recordings when the app runs
        // in secure-screen mode.
        if(appLevel.isSecureScreen())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        //get Social sign up details from Intent
        if(getIntent().getStringExtra("group")==null)
            isSocialSignup = false ;
        else
            isSocialSignup = true;

        // Extras are kept only so they can be forwarded to login, SSO or the post-sign-up
        // destination.
        cartReadyExtra = getIntent().getStringExtra("IS_CART_READY");
        if (getIntent().hasExtra("BOOK_ENTITY_FLAG"))
            bookEntityFlag = getIntent().getBooleanExtra("BOOK_ENTITY_FLAG", false);
        if(getIntent().hasExtra("COURSE_WEB_URL"))
            courseWebUrl = getIntent().getStringExtra("COURSE_WEB_URL");
        if(getIntent().hasExtra("GO_TO_TAB"))
            goToTab = getIntent().getStringExtra("GO_TO_TAB");


        // With SSO enabled, hands over to SSOActivity with the configured sign-up URL and the
        // navigation extras, then finishes this screen.
        if(appSettings.isSettingEnabled("ssoEnabled", false)){
            Intent intent = new Intent(this, SSOActivity.class);
            intent.putExtra("IS_CART_READY", cartReadyExtra);
            intent.putExtra("GO_TO_TAB", goToTab);
            intent.putExtra("URL", appSettings.getConfigValue("ssoSignupUrl"));
            if(bookEntityFlag && getIntent().hasExtra("COURSE_WEB_URL")){
                intent.putExtra("COURSE_WEB_URL", getIntent().getStringExtra("COURSE_WEB_URL"));
            }
            startActivity(intent);
            finish();
        }

        setContentView(R.layout.activity_user_sign_up);

        // Requests storage permission up front with code 1. pickImage checks again before opening
        // the picker.
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!AppUtils.hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }

        passwordEdit = findViewById(R.id.signup_password);
        emailEdit = findViewById(R.id.signup_email);
        nameEdit = findViewById(R.id.fname);
        innerContainer = findViewById(R.id.inner_container);
        LinearLayout phoneNumberLayout = findViewById(R.id.phone_number_container);
        phoneEdit = findViewById(R.id.phone_number_edt);
        countryCodePicker = findViewById(R.id.ccp);

        termsCheckBox = findViewById(R.id.terms_of_use);
        marketingCheckBox = findViewById(R.id.marketing_consent);
        Button signUpButton = findViewById(R.id.signup_button);
        Button alreadyUserButton = findViewById(R.id.already_user_button);
        LinearLayout haveRefContainer = findViewById(R.id.referral_code_layout);
        CheckBox haveRefCheckBox = findViewById(R.id.referral_checkbox);
        referralEdit = findViewById(R.id.referral_code);
        emailLayout = findViewById(R.id.input_layout_signup_email);
        nameLayout = findViewById(R.id.input_layout_fname);
        passwordLayout = findViewById(R.id.input_layout_signup_password);
        TextView referralCodeLabel = findViewById(R.id.referral_label);
        TextView signUpHeader = findViewById(R.id.header);


        emailEdit.setHint(appLevel.getLabel(R.string.email, "email"));
        passwordEdit.setHint(appLevel.getLabel(R.string.createpassword, "createpassword"));
        nameEdit.setHint(appLevel.getLabel(R.string.name, "name"));
        phoneEdit.setHint(appLevel.getLabel(R.string.phone, "phone"));
        referralEdit.setHint(appLevel.getLabel(R.string.signup_ref_code, "signup_ref_code"));
        signUpButton.setText(appLevel.getLabel(R.string.sign_up, "sign_up"));
        alreadyUserButton.setText(appLevel.getLabel(R.string.alreadyuser, "alreadyuser"));
        referralCodeLabel.setText(appLevel.getLabel(R.string.signup_have_code, "signup_have_code"));
        signUpHeader.setText(appLevel.getLabel(R.string.signup, "signup"));

        // The name box also gets a watcher, but FieldTextWatcher ignores its id.
        passwordEdit.addTextChangedListener(new FieldTextWatcher(passwordEdit));
        emailEdit.addTextChangedListener(new FieldTextWatcher(emailEdit));
        nameEdit.addTextChangedListener(new FieldTextWatcher(nameEdit));

        // Turns on the ten-digit phone rule only for builds whose packageName resource contains
        // this substring.
        if (getResources().getString(R.string.packageName).contains("exampleacademy")) {
            requiresTenDigitPhone = true;
        }

        // For social sign-up, name and email are prefilled from the intent and locked, the
        // password is hidden and the button is relabelled. SignUpTask later reads the same extras
        // again rather than these boxes.
        if(isSocialSignup) {
            // get name , email
            nameEdit.setText(getIntent().getStringExtra("FNAME"));
            emailEdit.setText(getIntent().getStringExtra("EMAIL_ID"));

            //set these field disabled
            emailEdit.setEnabled(false) ;
            nameEdit.setEnabled(false);
            //hide password layout
            passwordLayout.setVisibility(View.GONE);
            signUpHeader.setText("Complete your profile");
            findViewById(R.id.divider).setVisibility(View.GONE);
            findViewById(R.id.already_user_button).setVisibility(View.GONE);
            signUpButton.setText("Continue");

        }

        String urlStart = appSettings.getOrgUrl();
        if(!urlStart.startsWith("http")){
            urlStart = "https://" + appSettings.getOrgUrl();
        }

        termsOfUseUrl = urlStart + "/termsofuse?mobile";
        privacyPolicyUrl = urlStart + "/privacypolicy?mobile";

        SpannableString termsText = new SpannableString(getString(R.string.terms_and_condition_lable));

        ClickableSpan termsOfUse = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // Opens the page in a Custom Tab when AppUtils can provide one, otherwise in the
                // in-app WebviewActivity.
                CustomTabsIntent customTabsIntent = AppUtils.getCustomTabsIntent(UserSignUpActivity.this);
                if(customTabsIntent != null){
                    customTabsIntent.launchUrl(UserSignUpActivity.this, Uri.parse(termsOfUseUrl));
                }
                else {
                    Intent in = new Intent(UserSignUpActivity.this, WebviewActivity.class);
                    in.putExtra("TITLE", UserSignUpActivity.this.getString(R.string.termsofuse));
                    in.putExtra("URL", termsOfUseUrl);
                    startActivity(in);
                }
            }
        };

        ClickableSpan privacyPolicy = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                CustomTabsIntent customTabsIntent = AppUtils.getCustomTabsIntent(UserSignUpActivity.this);
                if(customTabsIntent != null){
                    customTabsIntent.launchUrl(UserSignUpActivity.this, Uri.parse(privacyPolicyUrl));
                }
                else {
                    Intent in = new Intent(UserSignUpActivity.this, WebviewActivity.class);
                    in.putExtra("TITLE", UserSignUpActivity.this.getString(R.string.privacypolicy));
                    in.putExtra("URL", privacyPolicyUrl);
                    startActivity(in);
                }
            }
        };

        // Fixed character ranges 15–27 and 32–46 of the label become the two links, each with a
        // click, colour and underline span. If the label text changes, these offsets must move
        // with it.
        termsText.setSpan(termsOfUse, 15, 27, 0);
        termsText.setSpan(privacyPolicy, 32, 46, 0);
        termsText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.galridex_blue)), 15, 27, 0);
        termsText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.galridex_blue)), 32, 46, 0);
        termsText.setSpan(new UnderlineSpan(), 15, 27, 0);
        termsText.setSpan(new UnderlineSpan(), 32, 46, 0);

        if (termsCheckBox != null) {
            // LinkMovementMethod is what lets the ClickableSpans inside the checkbox text receive
            // taps.
            termsCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
            termsCheckBox.setText(termsText, TextView.BufferType.SPANNABLE);
            termsCheckBox.setSelected(true);
        }

        // The referral row is shown only when referrals are enabled. A stored referral code
        // prefills the box and ticks the checkbox.
        if (appSettings.isReferralEnabled()) {
            haveRefContainer.setVisibility(View.VISIBLE);


            haveRefCheckBox.setOnClickListener(view -> onReferralCheckChanged(view));


            if (!appSettings.getReferralCode().isEmpty()) {
                String referralCode = appSettings.getReferralCode();
                referralEdit.setText(referralCode);
                haveRefCheckBox.setChecked(true);
                referralEdit.setVisibility(View.VISIBLE);
            }

        } else {
            haveRefContainer.setVisibility(View.GONE);
        }

        // Builds one view per signup field according to its type (list, radio, file or text) and
        // tags it with the field key. fname uses the fixed name box and phone uses the fixed phone
        // container, so neither is inflated.
        try {
            JSONObject orgConfig = appSettings.getOrgConfig();
            if (orgConfig.has("userProfileFields")) {
                LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                JSONArray userProfileFields = orgConfig.getJSONArray("userProfileFields");
                // Width comes from an integer resource and height is 40dp. The same params object
                // is reused for every spinner and file container; its top margin of 25 is in
                // pixels.
                LinearLayout.LayoutParams editBoxLayoutParams = new LinearLayout.LayoutParams(
                        AppUtils.dpToPx(UserSignUpActivity.this, getResources().getInteger(R.integer.login_screen_editbox_width)),
                        AppUtils.dpToPx(UserSignUpActivity.this, 40));

                editBoxLayoutParams.setMargins(0, 25, 0, 0);
                for (int i = 0; i < userProfileFields.length(); i++) {
                    JSONObject field = userProfileFields.getJSONObject(i);

                    boolean isPartOfSignup = field.optBoolean("isPartOfSignup", false);
                    if(isPartOfSignup) {
                        hasProfileFields = true;
                        String key = field.getString("key");

                        if (key.equalsIgnoreCase("fname")) {
                            continue;
                        } else if (key.equalsIgnoreCase("phone")) {
                            hasPhoneField = true;
                            // The phone's required flag and label come from config; onCreate later
                            // applies the label as the phone box hint.
                            isPhoneRequired = field.optBoolean("isRequired", false);
                            phoneLabel = field.getString("displayName");
                        } else {
                            if (field.has("type") && field.getString("type").equalsIgnoreCase("list")) {

                                LinearLayout parentContainer = (LinearLayout) mInflater.inflate(R.layout.dynamic_spinner, null);
                                parentContainer.setLayoutParams(editBoxLayoutParams);

                                Spinner spinner = parentContainer.findViewById(R.id.list_spinner);
                                spinner.setTag(key);

                                // Items are built from the displayName and listValues.
                                // submitSignUp treats a selection equal to displayName as no
                                // choice.
                                List displayNameItems = AppUtils.buildSpinnerItems(field.getString("displayName"), field.getJSONArray("listValues"));

                                ArrayAdapter<String> listTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, displayNameItems);
                                listTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                                spinner.setAdapter(listTypeAdapter);
                                innerContainer.addView(parentContainer);

                            } else if (field.has("type") && field.getString("type").equalsIgnoreCase("radio")) {
                                LinearLayout parentContainer = (LinearLayout) mInflater.inflate(R.layout.dynamic_radio_button_container, null);
                                LinearLayout.LayoutParams parentContainerLayoutParams = new LinearLayout.LayoutParams(
                                        AppUtils.dpToPx(UserSignUpActivity.this, getResources().getInteger(R.integer.login_screen_editbox_width)),
                                        LinearLayout.LayoutParams.WRAP_CONTENT);

                                parentContainerLayoutParams.setMargins(10, 25, 0, 0);
                                parentContainer.setLayoutParams(parentContainerLayoutParams);

                                TextView label = parentContainer.findViewById(R.id.radio_button_label);
                                label.setText(field.getString("displayName"));

                                RadioGroup radioButtonContainer = parentContainer.findViewById(R.id.radio_group);
                                radioButtonContainer.setTag(key);

                                JSONArray radioButtons = field.getJSONArray("listValues");
                                for (int j = 0; j < radioButtons.length(); j++) {
                                    RadioButton radioButton = new RadioButton(this);
                                    // Generated ids give each radio button a unique id, so the
                                    // RadioGroup can track the checked one and submitSignUp can
                                    // look it up.
                                    radioButton.setId(View.generateViewId());
                                    radioButton.setText(radioButtons.getString(j));
                                    radioButtonContainer.addView(radioButton);
                                }

                                innerContainer.addView(parentContainer);
                            } else if (field.has("type") && field.getString("type").equalsIgnoreCase("file")) {
                                LinearLayout parentContainer = (LinearLayout) mInflater.inflate(R.layout.dynamic_file_upload_container, null);
                                parentContainer.setLayoutParams(editBoxLayoutParams);
                                EditText uploadButtonText = parentContainer.findViewById(R.id.upload_button_label);
                                uploadButtonText.setHint(field.getString("displayName"));
                                // The tag sits on the text box, not the button, because both
                                // submitSignUp and uploadFile find the field through this box.
                                uploadButtonText.setTag(key);

                                Button uploadButton = parentContainer.findViewById(R.id.dynamic_upload_button);
                                uploadButton.setOnClickListener(view -> onFileUploadClicked(key, view));

                                innerContainer.addView(parentContainer);
                            } else {
                                View fieldLayout = mInflater.inflate(R.layout.dynamic_edit_text, null);
                                EditText editText = fieldLayout.findViewById(R.id.edit_text_view);
                                editText.setHint(field.getString("displayName"));
                                editText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                                editText.setTag(key);

                                // Only "number" gets a numeric keyboard; every other type,
                                // including date, is plain text.
                                if(field.optString("type").equalsIgnoreCase("number"))
                                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                else
                                    editText.setInputType(InputType.TYPE_CLASS_TEXT);

                                if(field.optString("type").equalsIgnoreCase("date")){
                                    // A date box is not focusable, so tapping opens the date
                                    // picker instead of the keyboard, and the picker writes a
                                    // year-MM-dd value.
                                    editText.setFocusable(false);
                                    editText.setOnClickListener(view ->{
                                        showDatePicker(editText, view);
                                    });
                                }

                                innerContainer.addView(fieldLayout);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(hasPhoneField){
            // Registers the box with the country picker, applies the default country from AppUtils
            // and uses the config's displayName as the hint.
            countryCodePicker.registerPhoneNumberTextView(phoneEdit);
            countryCodePicker.setDefaultCountryUsingNameCodeAndApply(AppUtils.getCountryCode(this));
            phoneEdit.setHint(phoneLabel);
            phoneNumberLayout.setVisibility(View.VISIBLE);
            if(requiresTenDigitPhone){
                limitPhoneLength();
            }
        }
        else {
            phoneNumberLayout.setVisibility(View.GONE);
        }


        signUpButton.setOnClickListener(view -> onSignUpClick(view));
        alreadyUserButton.setOnClickListener(view -> openLogin(view));

        // The consent checkbox is shown only when the feature is on; SignUpTask checks the same
        // flag before sending its value.
        if(appSettings.isFeatureEnabled("marketingConsentRequired"))
            marketingCheckBox.setVisibility(View.VISIBLE);
        else
            marketingCheckBox.setVisibility(View.GONE);
    }

    /**
     * Runs three requests in order: POST users to create the account, POST login with the same
     * identity, and GET /user/getById for the full profile. It returns "200", "202" (profile fetch
     * failed after login), "400" or "failure". Params are email, password and name.
     */
    private class SignUpTask extends AsyncTask<String, Void, String> {
        /**
         * Holds the raw body of a 400 response, which onPostExecute shows as the toast text.
         */
        String errorMessage = "";
        /**
         * Captured on the main thread in onPreExecute, so the background work never touches the
         * referral box.
         */
        String referralCode = "";

        protected String doInBackground(String... params) {
            String str = "failure";
            ApiResponse webStringResponse = new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);
            Map<String, String> requestParams = new HashMap<>();
            String emailPrefix = "";
            String userId = "";
            try {
                // Resets the session before the record id is read, so the id used is the one left
                // after the reset.
                appSettings.resetSession();
                userId = appSettings.getRecordId();
                emailPrefix = appSettings.getEmailPrefix() + "-";

                if(appSettings.isFeatureEnabled("marketingConsentRequired"))
                    userPayload.put("provideMarketingConsent", marketingCheckBox.isChecked());

                // A non-social sign-up sends the password, the prefixed email, the name and type
                // "external".
                if(!UserSignUpActivity.this.isSocialSignup) {
                    userPayload.put("password", params[1]);
                    userPayload.put("email", emailPrefix + params[0]);
                    userPayload.put("fname", params[2]);
                    userPayload.put("type", "external");
                }
                else{ //Social Login Details
                    // A social sign-up uses the intent's group as both type and group. "fb" sends
                    // accessToken and userID; any other group sends id_token.
                    userPayload.put("type", getIntent().getStringExtra("group"));
                    userPayload.put("email", emailPrefix + getIntent().getStringExtra("EMAIL_ID"));
                    userPayload.put("fname", getIntent().getStringExtra("FNAME"));
                    userPayload.put("group", getIntent().getStringExtra("group"));
                    if(getIntent().getStringExtra("group").equals("fb")){
                        userPayload.put("accessToken", getIntent().getStringExtra("accessToken"));
                        userPayload.put("userID", getIntent().getStringExtra("userID"));
                    }
                    else
                        userPayload.put("id_token", getIntent().getStringExtra("id_token"));
                }

                userPayload.put("role", "student");

                if (appSettings.isReferralEnabled() && !referralCode.isEmpty()) {
                    userPayload.put("referralCode", referralCode);

                }
                if (!appSettings.getUtmSource().isEmpty()) {
                    userPayload.put("utmSource", appSettings.getUtmSource());
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            // The whole payload travels as one JSON string in the "user" form parameter.
            requestParams.put("user", userPayload.toString());
            requestParams.put("SendEmail", "true");
            requestParams.put("deviceId", AppUtils.getDeviceId(UserSignUpActivity.this));
            appLevel.setRecordId(userId);

            try {
                webStringResponse = ApiClient.post("users", requestParams);
            } catch (IllegalStateException e2) {
                e2.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }

            // After the account is created, a stored referral code is cleared so it is not applied
            // to a later sign-up.
            if (webStringResponse.getStatusCode() == 200) {
                if (appSettings.isReferralEnabled() && !referralCode.isEmpty()) {
                    appSettings.setReferralCode("");
                }

                appSettings.setLastEmail(emailPrefix + params[0]);

                // The same map is reused for the login request, so it is cleared first to drop the
                // user parameter.
                requestParams.clear();

                //New User Id assigned. Now do a login with the User name and password
                if (!UserSignUpActivity.this.isSocialSignup) {
                    requestParams.put("email", emailPrefix + params[0]);
                    requestParams.put("password", params[1]);
                } else { //in Case of Social user login
                    requestParams.put("email", emailPrefix + getIntent().getStringExtra("EMAIL_ID"));
                    requestParams.put("fname", getIntent().getStringExtra("FNAME"));
                    requestParams.put("group", getIntent().getStringExtra("group"));
                    if (getIntent().getStringExtra("group").equals("fb")) {
                        requestParams.put("accessToken", getIntent().getStringExtra("accessToken"));
                        requestParams.put("userID", getIntent().getStringExtra("userID"));
                    } else
                        requestParams.put("id_token", getIntent().getStringExtra("id_token"));
                }

                requestParams.put("app", "android");
                requestParams.put("deviceId", AppUtils.getDeviceId(UserSignUpActivity.this));
                requestParams.put("model", appLevel.getDeviceModel());
                requestParams.put("osversion", appLevel.getOsVersion());

                if(appSettings.getPubId().length()>0)
                    requestParams.put("pubId", appSettings.getPubId());

                try {
                    webStringResponse = ApiClient.post("login", requestParams);
                    if (webStringResponse.getStatusCode() == 200) { //Success code!
                        // Prefers the server's userEmail and falls back to the prefixed input
                        // email.
                        String email = "null";
                        JSONObject userJSON = new JSONObject(webStringResponse.getBody());
                        if (userJSON.has("userEmail")) {
                            email = userJSON.getString("userEmail");
                        } else {
                            email = emailPrefix + params[0];
                        }
                        // getString throws when _id, userId or authToken is missing. The catch
                        // below then leaves the result as "failure" even though the account
                        // exists.
                        appLevel.setRecordId(userJSON.getString("_id"));
                        appLevel.setUserId(userJSON.getString("userId"));
                        appLevel.setAuthToken(userJSON.getString("authToken"));
                        appLevel.setMicroserviceAuthToken(userJSON.optString("microserviceAuthToken"));
                        appLevel.setCommunityToken(userJSON.optString("communityToken"));

                        // Downloaded books take precedence; downloaded courses are stored only
                        // when there are no books.
                        if(userJSON.has("downloadedBooks")){
                            appSettings.setDownloadedBooks(userJSON.getJSONArray("downloadedBooks").toString());
                            appSettings.syncDownloadedBooks(UserSignUpActivity.this, userJSON.getString("userId"));
                        }
                        else if(userJSON.has("downloadedCourses")){
                            appSettings.setDownloadedCourses(userJSON.getJSONArray("downloadedCourses").toString());
                        }

                        appSettings.saveUserDetails(email, params[1], userJSON.optString("phone", ""),"", userJSON.getString("userId"), userJSON.getString("authToken"));
                        appSettings.setLoginGroup(getIntent().getStringExtra("group"));

                        AppUtils.setLoggedInUser(appSettings.getUserInfo());

                        requestParams.clear();
                        // Reset to the default code so that a thrown exception in the profile
                        // fetch leads to "202" rather than reusing the login response.
                        webStringResponse = new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);

                        try {
                            webStringResponse = ApiClient.get("/user/getById", requestParams);
                        } catch (IllegalStateException e2) {
                            e2.printStackTrace();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }

                        // A 200 saves any loginToken and the full profile JSON and yields "200".
                        // Any other status yields "202", meaning the user is signed up and logged
                        // in but without the refreshed profile.
                        if (webStringResponse.getStatusCode() == 200) {
                            userJSON = new JSONObject(webStringResponse.getBody());
                            if (userJSON.has("loginToken")) {
                                String loginToken = userJSON.getString("loginToken");
                                appSettings.setLoginToken(loginToken);
                            }

                            appSettings.saveUserDetails(userJSON.toString()) ;
                            str = "200";

                        } else {
                            str = "202";
                        }
                        return str;
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } else if (webStringResponse.getStatusCode() == 400)
            {
                str = "400";
                errorMessage = webStringResponse.getBody();
            }
            else
                str = "failure";

            return str;

        }

        @Override
        protected void onPostExecute(String str) {
            if (UserSignUpActivity.this.progressDialog != null && UserSignUpActivity.this.progressDialog.isShowing()) {
                UserSignUpActivity.this.progressDialog.dismiss();
            }
            // "202" is handled like "200", because login already succeeded and the session is
            // stored.
            if (str.equals("200") || str.equals("202")) {
                String username = appSettings.getString("fname");
                String email = appSettings.getEmail();
                String phone = appSettings.getString("phone");
                // Firebase always gets a sign_up event. Segment identify and track calls are made
                // only when analytics are enabled.
                String createdAt =  AppUtils.formatDate(System.currentTimeMillis(), "dd/MM/yyyy hh:mm aaa");
                String utmSource =  appSettings.getUtmSource();

                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(UserSignUpActivity.this);
                Bundle params = new Bundle();
                params.putString("item_name", "User Sign");
                params.putString("item_id", email);
                mFirebaseAnalytics.logEvent("sign_up", params);

                if(appLevel.isAnalyticsEnabled()){
                    Analytics.with(UserSignUpActivity.this).identify(appLevel.getUserId(), new Traits()
                        .putName(username)
                        .putEmail(email)
                        .putPhone(phone)
                        .putCreatedAt(createdAt), null);

                    Analytics.with(UserSignUpActivity.this).track("user_sign_up", new Properties()
                        .putValue("name", username)
                        .putValue("phone", phone)
                        .putValue("email", email)
                        .putValue("createdAt", createdAt)
                        .putValue("deviceCategory", appSettings.getString("device_category"))
                        .putValue("utmSource", utmSource)
                        .putValue("deviceType", "Android"));
                }


                // Hides the keyboard before leaving the screen, using whichever view currently has
                // focus.
                View view = UserSignUpActivity.this.getCurrentFocus();
                if (view != null) {
                    ((InputMethodManager) UserSignUpActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // Destinations in order of precedence: the course web page when a course URL was
                // given; billing when the cart was ready; HomeActivity unless bookEntityFlag is
                // set; otherwise this screen just finishes, returning to the caller.
                if(UserSignUpActivity.this.courseWebUrl != null){
                    Intent intent = AppUtils.getCourseWebIntent(UserSignUpActivity.this);
                    intent.putExtra("COURSE_WEB_URL", courseWebUrl);
                    startActivity(intent);
                }
                else {
                    if (UserSignUpActivity.this.cartReadyExtra != null && UserSignUpActivity.this.cartReadyExtra.equals("true")) { //Cart was already taken care, Now we need to do the billing of the cart!
                        Intent intent = new Intent(UserSignUpActivity.this, BillingDetailsActivity.class);
                        startActivity(intent);
                    }
                    else if(!bookEntityFlag){
                        Intent intent = new Intent(UserSignUpActivity.this, HomeActivity.class);
                        // Tab choice: an explicit GO_TO_TAB wins, then the configured default tab,
                        // then STORE when store-by-default is on, and otherwise the first tab.
                        intent.putExtra("GO_TO_TAB", goToTab != null? goToTab : appSettings.hasDefaultTab() ? AppUtils.getDefaultTab(UserSignUpActivity.this)
                                            : appSettings.hasStoreByDefault() ? navigation.HomeTab.STORE.name() : AppUtils.getFirstTab(UserSignUpActivity.this));
                        intent.putExtra("IS_FROM_LOGIN_REGISTER", true);
                        startActivity(intent);
                    }
                    finish();
                }
            }
            else {
                // Shows the server's raw body only for a 400 with a non-empty body; every other
                // failure gets the generic message.
                Toast.makeText(UserSignUpActivity.this, (str.equalsIgnoreCase("400") && !errorMessage.isEmpty()) ? errorMessage : appLevel.getLabel(R.string.somethingwentwrong, "somethingwentwrong"),
                        Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Runs on the main thread before the background work, so the referral text is read here.
         * It creates the progress dialog lazily and shows it if it is not already showing.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            referralCode = referralEdit.getText().toString();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(UserSignUpActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(appLevel.getLabel(R.string.signing_up_message, "signing_up_message"));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling with interruption stops a sign-up in flight; AsyncTask then skips
        // onPostExecute, so no navigation happens from a destroyed activity.
        if (signUpTask != null) {
            signUpTask.cancel(true);
        }
        super.onDestroy();
    }
}
