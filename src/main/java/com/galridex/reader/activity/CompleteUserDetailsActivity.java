/*
 * Collects the profile details a signed-in user still owes before entering the app: name,
 * password, an optional phone number, an optional referral code and any extra sign-up fields
 * listed in the org config's userProfileFields. onCreate builds one tagged view per configured
 * field, and submitDetails later finds each view again by that tag, copying its value into the
 * shared userData JSON. When mobile verification is enabled, submission first runs SendOtpTask and
 * the OTP dialog, and onOtpEntered re-enters submitDetails with the phone marked verified. The
 * final save runs in MyProfileTask after an IP lookup, then opens HomeActivity on a new task. File
 * fields go through the image picker, onActivityResult and uploadFile, which records the server's
 * file name for submitDetails to send.
 */
package com.galridex.reader.activity;

import android.Manifest;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.textfield.TextInputLayout;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.harikrishnan.learners.R;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.home.activities.HomeActivity;

import utils.AppPreferences;
import utils.AppUtils;
import utils.LibraryFilterLoader;

import models.ErrorResponse;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.mycourses.OtpDialogFragment;

import navigation.HomeTab;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.ApiClient;
import network.ApiResponse;

/**
 * Registers itself as the OTP dialog's listener, so resend and entry events from OtpDialogFragment
 * arrive in onOtpResend and onOtpEntered.
 */
public class CompleteUserDetailsActivity extends AppCompatActivity implements OtpDialogFragment.OtpListener {

    private EditText passwordEdit;
    private EditText nameEdit;
    private TextInputLayout nameInputLayout;
    private TextInputLayout passwordInputLayout;
    private ApplicationLevel application;
    private AppPreferences session;
    private CountryCodePicker countryCodePicker;
    private EditText phoneEdit;
    /**
     * Set only when the IP lookup in submitDetails succeeds; MyProfileTask adds it to userData
     * only when it is non-null.
     */
    private JSONObject ipInfo = null;
    /**
     * Becomes true in onCreate if any config field has isPartOfSignup, phone and fname included;
     * submitDetails walks the config again only when it is set.
     */
    private boolean hasSignupFields = false;
    /**
     * Set in onCreate when a sign-up field has the key phone; it decides whether the phone row is
     * shown, validated and sent, and whether OTP verification can run.
     */
    private boolean hasPhoneField = false;
    String privacyPolicyUrl = "";
    String termsOfUseUrl = "";
    String phoneDisplayName = "";
    /**
     * Shared by showProgress, MyProfileTask and the upload task; only the upload task sets it back
     * to null, so the profile task's dialog object is reused later with its first message.
     */
    public ProgressDialog progressDialog;
    private LinearLayout innerContainer;
    /**
     * Built up across submitDetails and MyProfileTask and never reset, so keys put by an earlier
     * attempt stay unless a later attempt overwrites them.
     */
    private JSONObject userData = new JSONObject();
    private EditText referralEdit;
    private OtpDialogFragment otpDialog;
    /**
     * When true the phone field accepts at most 10 characters and submitDetails rejects any other
     * length.
     */
    private boolean tenDigitPhoneOnly = false;
    /**
     * Maps a file field's key to the file name returned by the upload endpoint; submitDetails
     * sends this name, not the label text, for file fields.
     */
    private HashMap<String, String> uploadedFileNames = new HashMap<>();
    /**
     * The picker flow keeps only one pending field and preview: launchImagePicker sets these two
     * and onActivityResult and uploadFile read them, so a second pick before the upload ends
     * replaces the first target.
     */
    private ImageView pendingImageView;
    private RequestManager imageLoader;
    /**
     * Filled with today's date by showDatePicker and used only as the dialog's initial selection.
     */
    private int year;
    private int month;
    private int day;
    private String pendingFieldKey;
    /**
     * Holds the code returned by the send-OTP endpoint; onOtpEntered compares the user's entry
     * against it, so it stays null until a send succeeds.
     */
    private String otp;
    private SendOtpTask sendOtpTask;
    /**
     * Set by onOtpResend so the next SendOtpTask completion tells the dialog a code was sent
     * again.
     */
    boolean otpPending = false;

    /**
     * Builds the screen in two passes over shared state: fixed widgets and labels first, then one
     * dynamic view per configured sign-up field. The phone row can only be set up after the field
     * loop, because that loop is what sets hasPhoneField and phoneDisplayName.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_sign_up);
        application = ApplicationLevel.getInstance();
        session = AppPreferences.getInstance(getApplicationContext());

        imageLoader = Glide.with(this);

        passwordEdit = findViewById(R.id.signup_password);
        nameEdit = findViewById(R.id.fname);
        Button signUpButton = findViewById(R.id.signup_button);
        innerContainer = findViewById(R.id.inner_container);
        LinearLayout phoneNumberContainer = findViewById(R.id.phone_number_container);
        phoneEdit = findViewById(R.id.phone_number_edt);
        countryCodePicker = findViewById(R.id.ccp);
        TextView termsText = findViewById(R.id.terms_of_use);

        // Labels come from application.getLabel, which is given both a string resource and a key
        // name.
        signUpButton.setText(application.getLabel(R.string.submit, "submit"));

        passwordEdit.setHint(application.getLabel(R.string.choose_password, "choose_password"));

        // Email login, the already-registered link and the email input are hidden because the
        // email is taken from the session when the profile is saved.
        findViewById(R.id.already_user_button).setVisibility(View.GONE);
        findViewById(R.id.divider).setVisibility(View.GONE);
        findViewById(R.id.input_layout_signup_email).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.header)).setText(application.getLabel(R.string.signup_complete_details, "signup_complete_details"));

        LinearLayout referralContainer = findViewById(R.id.referral_code_layout);
        CheckBox referralCheckBox = findViewById(R.id.referral_checkbox);

        referralEdit = findViewById(R.id.referral_code);

        nameInputLayout = findViewById(R.id.input_layout_fname);
        passwordInputLayout = findViewById(R.id.input_layout_signup_password);

        passwordEdit.addTextChangedListener(new FieldValidationWatcher(passwordEdit));
        nameEdit.addTextChangedListener(new FieldValidationWatcher(nameEdit));

        // Pre-fills the name from the session so a returning user only has to confirm it.
        nameEdit.setText(session.getString("fname"));

        // A build whose packageName resource contains this marker limits phone numbers to exactly
        // 10 digits.
        if (getResources().getString(R.string.packageName).contains("exampleacademy")) {
            tenDigitPhoneOnly = true;
        }

        // With the termsofuse setting equal to url, both links come from the org settings;
        // otherwise they are built from the application domain with a mobile query flag.
        if (session.getSetting("termsofuse").equalsIgnoreCase("url")) {
            termsOfUseUrl = session.getSetting("termsofuseURL");
            privacyPolicyUrl = session.getSetting("privacypolicyURL");
        } else {
            termsOfUseUrl = "https://" + application.getDomain() + "/termsofuse?mobile";
            privacyPolicyUrl = "https://" + application.getDomain() + "/privacypolicy?mobile";
        }

        // The span offsets below are tied to this exact sentence: "Terms of use" starts at
        // character 32 and "Privacy Policy" starts at 49 and runs 14 characters to 63, the
        // sentence's length. Changing the wording means recomputing every offset.
        SpannableString SpanStr = new SpannableString("By clicking Sign Up, I agree to Terms of use and Privacy Policy");

        // Each clickable span opens WebviewActivity with a title and the URL chosen above.
        ClickableSpan termsClick = new ClickableSpan() {
            public void onClick(View view) {
                Intent intentWeb = new Intent(CompleteUserDetailsActivity.this, WebviewActivity.class);
                intentWeb.putExtra("TITLE", getString(R.string.termsofuse));
                intentWeb.putExtra("URL", termsOfUseUrl);
                startActivity(intentWeb);
            }
        };

        ClickableSpan privacyClick = new ClickableSpan() {
            public void onClick(View view) {
                Intent intentWeb = new Intent(CompleteUserDetailsActivity.this, WebviewActivity.class);
                intentWeb.putExtra("TITLE", getString(R.string.privacypolicy));
                intentWeb.putExtra("URL", privacyPolicyUrl);
                startActivity(intentWeb);
            }
        };

        SpanStr.setSpan(termsClick, 32, 45, 0);
        SpanStr.setSpan(privacyClick, 49, 63, 0);

        SpanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.galridex_blue)), 32, 45, 0);
        SpanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.galridex_blue)), 49, 63, 0);

        SpanStr.setSpan(new UnderlineSpan(), 32, 45, 0);
        SpanStr.setSpan(new UnderlineSpan(), 49, 63, 0);

        if (termsText != null) {
            // LinkMovementMethod is needed for clicks on the ClickableSpans to reach their onClick
            // handlers.
            termsText.setMovementMethod(LinkMovementMethod.getInstance());
            termsText.setText(SpanStr, TextView.BufferType.SPANNABLE);
            termsText.setSelected(true);
        }

        // The referral container shows only when referral is enabled in the session; the checkbox
        // then toggles the code field through toggleReferralCode.
        if (session.isReferralEnabled()) {
            referralContainer.setVisibility(View.VISIBLE);
            referralCheckBox.setOnClickListener(this::toggleReferralCode);
        } else {
            referralContainer.setVisibility(View.GONE);
        }

        JSONObject registrationData;

        // A JSONException anywhere in this block, such as a field without a key or displayName,
        // stops building the remaining fields; the views already added stay on screen.
        try {
            registrationData = session.getOrgConfig();

            if (registrationData.has("userProfileFields")) {

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                JSONArray profileFields = registrationData.getJSONArray("userProfileFields");
                JSONObject profileField;
                // All dynamic rows share the configured login edit-box width converted from dp,
                // with a 25-pixel top margin.
                LinearLayout.LayoutParams editBoxParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(this, getResources().getInteger(R.integer.login_screen_editbox_width)), AppUtils.dpToPx(this, 40));
                LinearLayout.LayoutParams radioParams;
                editBoxParams.setMargins(0, 25, 0, 0);

                for (int j = 0; j < profileFields.length(); j++) {

                    profileField = profileFields.getJSONObject(j);
                    // Fields without isPartOfSignup are skipped entirely, and submitDetails
                    // applies the same filter, so the two loops stay in step.
                    if (profileField.optBoolean("isPartOfSignup", false)) {
                        hasSignupFields = true;
                        String keyVal = profileField.getString("key");

                        // Phone does not get a dynamic view; it uses the fixed phone row, and its
                        // displayName becomes that row's hint when no number is stored.
                        if (keyVal.equalsIgnoreCase("phone")) {
                            hasPhoneField = true;
                            phoneDisplayName = profileField.getString("displayName");
                            continue;

                        }
                        else if (keyVal.equalsIgnoreCase("fname")) {
                            // We already have fname in a separate field
                            continue;
                        }

                        View includeLayout;
                        // The field type chooses the widget: list gives a Spinner, radio a
                        // RadioGroup, file an upload row, and anything else an EditText. Each gets
                        // the field key as its tag so submitDetails can find it with
                        // findViewWithTag.
                        if (profileField.has("type") && (profileField.getString("type").equalsIgnoreCase("list"))) {

                            includeLayout = inflater.inflate(R.layout.dynamic_spinner, null);
                            includeLayout.setLayoutParams(editBoxParams);

                            Spinner spinner = includeLayout.findViewById(R.id.list_spinner);
                            spinner.setTag(keyVal);

                            // The spinner's items are built from the field's displayName and
                            // listValues; submitDetails treats a selection equal to the
                            // displayName as no choice made.
                            List<String> values = AppUtils.buildSpinnerItems(profileField.getString("displayName"), profileField.getJSONArray("listValues"));

                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values);
                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                            spinner.setAdapter(dataAdapter);

                            innerContainer.addView(includeLayout);

                        }
                        else if (profileField.has("type") && (profileField.getString("type").equalsIgnoreCase("radio"))) {
                            includeLayout = inflater.inflate(R.layout.dynamic_radio_button_container, null);

                            // Radio rows use wrap-content height and a 10-pixel left margin,
                            // unlike the fixed 40dp height of the spinner row.
                            radioParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(this, getResources().getInteger(R.integer.login_screen_editbox_width)), LinearLayout.LayoutParams.WRAP_CONTENT);
                            radioParams.setMargins(10, 25, 0, 0);

                            includeLayout.setLayoutParams(radioParams);

                            TextView tv = includeLayout.findViewById(R.id.radio_button_label);
                            tv.setText(profileField.getString("displayName"));

                            RadioGroup radioGroup = includeLayout.findViewById(R.id.radio_group);
                            radioGroup.setTag(keyVal);

                            JSONArray radioValues = profileField.getJSONArray("listValues");

                            for (int i = 0; i < radioValues.length(); i++) {

                                RadioButton radioButton = new RadioButton(this);
                                // Each radio button needs its own id so the group's checked id can
                                // be resolved back to a button in submitDetails.
                                radioButton.setId(View.generateViewId());
                                radioButton.setText(radioValues.getString(i));

                                radioGroup.addView(radioButton);
                            }

                            innerContainer.addView(includeLayout);

                        }
                        else if (profileField.has("type") && (profileField.getString("type").equalsIgnoreCase("file"))) {

                            // The upload row's EditText is tagged with the key and later shows the
                            // uploaded file's name; its non-empty text is what marks the field as
                            // filled.
                            includeLayout = inflater.inflate(R.layout.dynamic_file_upload_container, null);
                            LinearLayout.LayoutParams uploadParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(this, getResources().getInteger(R.integer.login_screen_editbox_width)), LinearLayout.LayoutParams.WRAP_CONTENT);

                            uploadParams.setMargins(0, 25, 0, 20);

                            includeLayout.setLayoutParams(uploadParams);

                            ImageView imageView = includeLayout.findViewById(R.id.img_file);
                            EditText editText = includeLayout.findViewById(R.id.upload_button_label);
                            Button button = includeLayout.findViewById(R.id.dynamic_upload_button);

                            editText.setHint(profileField.getString("displayName"));
                            editText.setTag(keyVal);
                            // The lambda captures this row's key and preview image so the picker
                            // result is sent to the right field.
                            button.setOnClickListener(v -> pickFile(keyVal, imageView, v));

                            innerContainer.addView(includeLayout);
                        }
                        else {

                            includeLayout = inflater.inflate(R.layout.dynamic_edit_text, null);
                            EditText editText = includeLayout.findViewById(R.id.edit_text_view);
                            editText.setHint(profileField.getString("displayName"));
                            editText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                            editText.setTag(keyVal);

                            // Only number gets a numeric keyboard; date and every other type use
                            // plain text input.
                            if (profileField.optString("type").equalsIgnoreCase("number")) {
                                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                            }
                            else {
                                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                            }

                            // Date fields are not focusable, so typing is blocked and a tap opens
                            // the date picker, which writes a yyyy-MM-dd value.
                            if (profileField.optString("type").equalsIgnoreCase("date")) {
                                editText.setFocusable(false);
                                editText.setOnClickListener(view -> showDatePicker(editText, view));
                            }

                            innerContainer.addView(includeLayout);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (hasPhoneField) {
            // Registering the phone EditText lets the picker format the number for the selected
            // country, whose default comes from AppUtils.getCountryCode.
            countryCodePicker.registerPhoneNumberTextView(phoneEdit);
            countryCodePicker.setDefaultCountryUsingNameCodeAndApply(AppUtils.getCountryCode(CompleteUserDetailsActivity.this));

            /*
            * Pre-fill an existing phone number without its country code
            * */

            String phoneNumber = session.getString("phone");

            if (!phoneNumber.isEmpty()) {
                // A stored number that starts with the selected dial code has that code removed,
                // because the picker shows it separately; with +91 selected, +911234567890 becomes
                // 1234567890. String.replace removes every occurrence of the code, not only the
                // leading one.
                String countryCode = countryCodePicker.getSelectedCountryCodeWithPlus();
                if (phoneNumber.startsWith(countryCode)) {
                    phoneEdit.setText(phoneNumber.replace(countryCode, ""));
                } else {
                    phoneEdit.setText(phoneNumber);
                }
            } else {
                phoneEdit.setHint(phoneDisplayName);
            }

            phoneNumberContainer.setVisibility(View.VISIBLE);

            if (tenDigitPhoneOnly) {
                // Applied only when the phone row is shown.
                limitPhoneLength(); // Restrict input to 10 digits
            }

        } else {
            // Without a phone field the row stays hidden and no phone validation or OTP step runs.
            phoneNumberContainer.setVisibility(View.GONE);
        }

        signUpButton.setOnClickListener(this::onSubmitClick);

    }

    /**
     * The message is set only when the dialog is first created; while progressDialog stays
     * non-null, later calls show the earlier message.
     */
    private void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(CompleteUserDetailsActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(message);
        }

        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Returns false, sets the layout error and focuses the field when the trimmed name is empty;
     * otherwise clears and disables the error.
     */
    private boolean validateName() {
        if (nameEdit.getText().toString().trim().isEmpty()) {
            nameInputLayout.setError(application.getLabel(R.string.valid_name_alert, "valid_name_alert"));
            focusView(nameEdit);
            return false;
        } else {
            nameInputLayout.setError(null);
            nameInputLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Checks run in order: empty, then the strict-password rule when the session enables it, then
     * a 6-character minimum, each stopping at the first failure. The trimmed value is checked,
     * while submitDetails sends the untrimmed text.
     */
    private boolean validatePassword() {
        String password = passwordEdit.getText().toString().trim();

        if (password.isEmpty()) {
            passwordInputLayout.setError(application.getLabel(R.string.please_enter_password, "please_enter_password"));
            focusView(passwordEdit);
            return false;
        }
        else if (session.isStrictPasswordEnabled() && !AppUtils.isValidPassword(password)) {
            passwordInputLayout.setError(application.getLabel(R.string.error_password_character, "error_password_character"));
            focusView(passwordEdit);
            return false;
        }
        else if (password.length() < 6) {
            passwordInputLayout.setError(application.getLabel(R.string.error_password_length, "error_password_length"));
            focusView(passwordEdit);
            return false;
        } else {
            passwordInputLayout.setError(null);
            passwordInputLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * The superclass method is never called, so Back only shows a reminder and never leaves this
     * screen.
     */
    @Override
    public void onBackPressed() {
        Toast.makeText(CompleteUserDetailsActivity.this, application.getLabel(R.string.complete_profile_alert2, "complete_profile_alert2"), Toast.LENGTH_LONG).show();
    }

    /**
     * Cancels any send still running so only the newest request can update the dialog, then shows
     * the OTP dialog, creating it or dismissing its current showing first. The dialog is not
     * cancelable, so only the listener callbacks or a failed send close it.
     */
    private void startOtpVerification(String phone, String email) {

        if (sendOtpTask != null) {
            sendOtpTask.cancel(true);
        }

        sendOtpTask = new SendOtpTask();
        sendOtpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phone, email);

        if (otpDialog == null) {
            otpDialog = new OtpDialogFragment();
        } else {
            if (otpDialog.isAdded()) {
                otpDialog.dismiss();
            }
        }
        otpDialog.setOtpListener(this);
        otpDialog.setCancelable(false);
        otpDialog.show(getSupportFragmentManager(), otpDialog.getTag());
    }

    /**
     * checkOtp is true for the first submit and for resend, which routes through OTP verification
     * when it applies; verifiedPhone is stored as phoneVerified. Validation runs in order and any
     * failure returns with nothing sent: name, password, phone presence and length, then required
     * dynamic fields.
     */
    private void submitDetails(boolean checkOtp, boolean verifiedPhone) {

        if (!validateName()) {
            return;
        }

        if (!validatePassword()) {
            return;
        }
        String alertMessage = null;

        // An empty phone is reported first; the 10-digit length check only runs for builds with
        // tenDigitPhoneOnly set.
        if (hasPhoneField && phoneEdit.getText().toString().isEmpty()) {
            alertMessage = application.getLabel(R.string.valid_phone_number_alert, "valid_phone_number_alert");
        } else if (tenDigitPhoneOnly && hasPhoneField && phoneEdit.getText().length() != 10) {
            alertMessage = application.getLabel(R.string.valid_10_digit_phone_number_alert, "valid_10_digit_phone_number_alert");
        }

        if (alertMessage != null) {
            Toast.makeText(this, alertMessage, Toast.LENGTH_SHORT).show();
            return;
        }

        // The email comes from the session without its prefix; MyProfileTask adds the prefix back
        // before sending.
        String email = session.getEmailWithoutPrefix();
        String password = passwordEdit.getText().toString();
        String fname = nameEdit.getText().toString();
        View currentView;

        if (hasSignupFields) {

            String tempFailAlert = "";
            JSONObject userProfileField;

            try {
                // Walks the same userProfileFields list that onCreate used, so each key maps to
                // the view tagged with it there.
                JSONArray registrationFields = session.getOrgConfig().getJSONArray("userProfileFields");

                for (int j = 0; j < registrationFields.length(); j++) {

                    userProfileField = registrationFields.getJSONObject(j);
                    if (userProfileField.optBoolean("isPartOfSignup", false)) {

                        String keyVal = userProfileField.getString("key");
                        boolean isRequired = userProfileField.optBoolean("isRequired", false);

                        // fname is skipped because MyProfileTask sends it from the fixed name
                        // field.
                        if (keyVal.equalsIgnoreCase("fname")) {
                            continue;
                        } else if (keyVal.equalsIgnoreCase("phone")) {

                            // An empty phone is saved as an empty string; this only happens when
                            // hasPhoneField is false, since an empty phone returns earlier
                            // otherwise.
                            if (phoneEdit.getText().toString().isEmpty()) {
                                userData.put("phone", "");
                                continue;
                            }

                            // The stored number is the dial code plus the entered text with spaces
                            // removed; +91 and "98765 43210" give +919876543210.
                            String pNumber = countryCodePicker.getSelectedCountryCodeWithPlus() + phoneEdit.getText();
                            userData.put(keyVal, pNumber.replaceAll(" ", ""));
                            userData.put("phoneVerified", verifiedPhone);
                            continue;
                        }

                        // Check if edittext
                        currentView = innerContainer.findViewWithTag(keyVal);

                        // File fields are checked before the general EditText case because both
                        // views are EditTexts; for a file field the value sent is the server's
                        // file name from uploadedFileNames.
                        if (currentView instanceof EditText && userProfileField.has("type") && userProfileField.getString("type").equalsIgnoreCase("file")) {
                            String uploadedFileName = "";
                            if (!((EditText) currentView).getText().toString().isEmpty()) {
                                uploadedFileName = this.uploadedFileNames.get(keyVal);
                                userData.put(keyVal, uploadedFileName);
                            } else {
                                if (isRequired) {
                                    tempFailAlert += ", " + userProfileField.getString("displayName");
                                }
                                continue;
                            }
                        } else if (currentView instanceof EditText) {
                            // Empty optional fields are skipped without a userData entry; empty
                            // required ones add their displayName to the error list.
                            if (!((EditText) currentView).getText().toString().isEmpty()) {
                                userData.put(keyVal, ((EditText) currentView).getText());
                            } else {
                                if (isRequired) {
                                    tempFailAlert += ", " + userProfileField.getString("displayName");
                                }
                                continue;
                            }
                        } else if (currentView instanceof Spinner) {
                            // A required spinner still showing its displayName item counts as
                            // missing, while an optional one sends that text as its value.
                            if (isRequired && ((Spinner) currentView).getSelectedItem().toString().equalsIgnoreCase(userProfileField.getString("displayName"))) {
                                tempFailAlert += ", " + userProfileField.getString("displayName");
                                continue;
                            }
                            userData.put(keyVal, ((Spinner) currentView).getSelectedItem().toString());
                        } else if (currentView instanceof RadioGroup) {
                            // getCheckedRadioButtonId is -1 when nothing is selected, so the
                            // lookup returns null and the field is treated as empty.
                            RadioButton radioButton = currentView.findViewById(((RadioGroup) currentView).getCheckedRadioButtonId());
                            if (radioButton != null) {
                                userData.put(keyVal, radioButton.getText().toString());
                            } else {
                                if (isRequired) {
                                    tempFailAlert += ", " + userProfileField.getString("displayName");
                                }
                                continue;
                            }
                        }

                    }

                }

                // tempFailAlert starts every name with ", ", so substring(1) leaves the list with
                // one leading space: ", Age, City" becomes " Age, City" before formatting into the
                // please_enter_s label.
                if (tempFailAlert.length() != 0) {
                    String finalWarning = application.getFormattedLabel(R.string.please_enter_s, "please_enter_s", tempFailAlert.substring(1));
                    AppUtils.showMessage(this, application.getLabel(R.string.error, "error"), finalWarning);
                    return;
                }

            } catch (JSONException e) {
                // A JSONException here is only logged, and submission goes on to OTP or saving.
                e.printStackTrace();
            }

        }

        // OTP runs only when checkOtp is set, a phone field exists and the userMobileVerify
        // feature is on; after a correct code, onOtpEntered calls back with checkOtp false to
        // reach the save branch.
        if (checkOtp && hasPhoneField && session.isFeatureEnabled("userMobileVerify")) {
            String phone = phoneEdit.getText().toString();
            if (phone.isEmpty()) {
                AppUtils.showMessage(CompleteUserDetailsActivity.this, application.getLabel(R.string.error, "error"), application.getLabel(R.string.valid_phone_number_alert, "valid_phone_number_alert"));
            } else {
                String phoneWithCode = countryCodePicker.getSelectedCountryCodeWithPlus() + phone;
                startOtpVerification(phoneWithCode, email);
            }
        } else {
            showProgress(application.getLabel(R.string.update_user_details, "update_user_details"));
            // The profile task starts from both callbacks, so a failed IP lookup only leaves
            // ipInfo out of the request.
            LibraryFilterLoader.instance.fetchIpInfo(new LibraryFilterLoader.IpInfoCallback() {
                @Override
                public void onFailure(ErrorResponse error) {
                    new MyProfileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email, password, fname);
                }

                @Override
                public void onSuccess(JSONObject ipInfo) {
                    CompleteUserDetailsActivity.this.ipInfo = ipInfo;
                    new MyProfileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email, password, fname);
                }
            });
        }

    }

    private void toggleReferralCode(View view) {
        CheckBox referralCheckBox = (CheckBox) view;
        if (referralCheckBox.isChecked()) {
            referralEdit.setVisibility(View.VISIBLE);
        } else {
            referralEdit.setVisibility(View.GONE);
        }
    }

    /**
     * The clicked view is not used; the key and preview image are passed on to launchImagePicker.
     */
    private void pickFile(String fieldKey, ImageView imageView, View view) {
        launchImagePicker(fieldKey, imageView);
    }

    /**
     * The picker's month is zero-based, so one is added, and month and day are zero-padded: year
     * Y, month 0, day 5 becomes Y-01-05.
     */
    private static void applyDate(EditText et, DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        String dateDay;
        String month;
        monthOfYear = monthOfYear + 1;
        if (monthOfYear < 10) {
            month = "0" + monthOfYear;
        } else {
            month = "" + monthOfYear;
        }
        if (dayOfMonth < 10) {
            dateDay = "0" + dayOfMonth;
        } else {
            dateDay = "" + dayOfMonth;
        }
        et.setText("" + year + "-" + month + "-" + dateDay);
    }

    /**
     * The initial selection is always today, even when the field already holds a date.
     */
    private void showDatePicker(EditText editText, View view) {
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                (datePicker, year, monthOfYear, dayOfMonth) -> {
                    applyDate(editText, datePicker, year, monthOfYear, dayOfMonth);
                }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Starts the normal path: OTP when it applies, with the phone not yet verified.
     */
    private void onSubmitClick(View view) {
        submitDetails(true, false);
    }

    /**
     * The keyboard is shown only if the view actually takes focus.
     */
    private void focusView(View currentView) {
        if (currentView.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Stores the target field and preview before any permission request or picker launch, for
     * onActivityResult and uploadFile to use. From API 23 a missing permission triggers a request
     * with code 1 and returns without opening the picker.
     */
    private void launchImagePicker(String fieldKey, ImageView imageView) {
        pendingFieldKey = fieldKey;
        pendingImageView = imageView;

        Intent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            intent = new Intent();
        } else {
            String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // From API 33, READ_MEDIA_IMAGES is requested in place of WRITE_EXTERNAL_STORAGE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permission = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
            }
            if (!AppUtils.hasPermissions(CompleteUserDetailsActivity.this, permission)) {
                ActivityCompat.requestPermissions(CompleteUserDetailsActivity.this, permission, 1);
                return;
            }
            intent = new Intent();
        }

        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        // Request code 0 is used, but onActivityResult does not check the request code.
        startActivityForResult(Intent.createChooser(intent, application.getLabel(R.string.select_image, "select_image")), 0);
    }

    /**
     * Closes the current dialog and clears the reference so startOtpVerification builds a new one;
     * otpPending makes the next send result call onOtpResent on that dialog.
     */
    @Override
    public void onOtpResend() {
        if (otpDialog != null) {
            otpDialog.getDialog().dismiss();
            otpDialog = null;
        }
        otpPending = true;
        submitDetails(true, false);
    }

    /**
     * A wrong code, or no code received yet (otp still null), only shows a toast and leaves the
     * dialog open for another try.
     */
    @Override
    public void onOtpEntered(String otpEntered) {
        if (otp != null && otp.equals(otpEntered)) {
            submitDetails(false, true);
        } else {
            Toast.makeText(CompleteUserDetailsActivity.this, application.getLabel(R.string.invalid_otp, "invalid_otp"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Attached to both the name and password fields, but only password edits re-run validation as
     * the user types.
     */
    private class FieldValidationWatcher implements TextWatcher {
        private View view;

        private FieldValidationWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editable) {
            int id = view.getId();
            if (id == R.id.signup_password) {
                validatePassword();
            }
        }
    }

    /**
     * Runs the final save on the thread pool: post userData to the profile endpoint, then reload
     * the user, then go home. Parameters are email, password and name, in that order.
     */
    private class MyProfileTask extends AsyncTask<String, Void, String> {
        /**
         * Read when the task object is created, not inside doInBackground.
         */
        String referralCode = referralEdit.getText().toString();

        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(application.getLabel(R.string.update_user_details, "update_user_details"));
        }

        @Override
        protected String doInBackground(String... params) {
            Map<String, String> userProfileUrlParams = new HashMap<>();
            try {
                // The session is reloaded before the email prefix is read from it.
                session.loadSession();
                String emailPrefix = session.getEmailPrefix() + "-";
                userData.put("password", params[1]);
                userData.put("email", emailPrefix + params[0]);
                userData.put("type", "external");
                userData.put("role", "student");
                userData.put("fname", params[2]);
                userData.put("signUp", "true");

                try {
                    // The try only guards adding ipInfo, so a failure there is logged and the save
                    // goes on without it.
                    if (ipInfo != null) {
                        userData.put("ipInfo", ipInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (session.isReferralEnabled() && !referralCode.isEmpty()) {
                    userData.put("referralCode", referralCode);
                }

                if (!session.getUtmSource().isEmpty()) {
                    userData.put("utmSource", session.getUtmSource());
                }

                // The whole userData object goes as one JSON string in the userData form
                // parameter.
                userProfileUrlParams.put("userData", userData.toString());
                ApiResponse response = ApiClient.post("/users/" + application.getUserId() + "/profile", userProfileUrlParams);
                // Both the profile post and the user reload must return 200; only then are the
                // user details and password saved locally and true returned.
                if (response.getStatusCode() == 200) {

                    userProfileUrlParams.clear();
                    ApiResponse responseObj = ApiClient.get("/user/getById", userProfileUrlParams);
                    if (responseObj.getStatusCode() == 200) {
                        session.saveUserDetails(responseObj.getBody());
                        session.savePassword(params[1]);
                        return "true";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any other status or any exception ends as false, which shows a generic error toast.
            return "false";
        }

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);

            // The dialog is dismissed but not nulled, so a later showProgress call reuses it with
            // its original message.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (status.equals("true")) {

                View view = CompleteUserDetailsActivity.this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // NEW_TASK with CLEAR_TASK removes this screen from the back stack, so Back from
                // home cannot return to it; HomeActivity opens on the library tab.
                Intent intent = new Intent(CompleteUserDetailsActivity.this, HomeActivity.class);
                intent.putExtra("GO_TO_TAB", HomeTab.LIBRARY.name());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                Toast.makeText(CompleteUserDetailsActivity.this, application.getLabel(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Replaces any input filters on the phone field with a single 10-character limit.
     */
    public void limitPhoneLength() {
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(10);
        phoneEdit.setFilters(filterArray);
    }

    /**
     * Uploads one picked image for a field on a background thread. On success it records the
     * returned file name for that key, shows the local file name in the field's label and loads a
     * preview into pendingImageView.
     */
    public void uploadFile(final String fileKey, final String displayName, final String fileExt, final byte[] fileData) {

        new AsyncTask<Void, Void, String>() {
            String fileName;
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress(application.getLabel(R.string.updating, "updating"));
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    // The field key forms the endpoint path, as /users/{key}/uploadField.
                    String url = "/users/" + fileKey + "/uploadField";
                    ApiResponse response = ApiClient.uploadFile(url, new HashMap<>(), fileData, displayName, fileExt);
                    if (response.getStatusCode() == 200) {
                        JSONObject json = new JSONObject(response.getBody());
                        // fileName is set only on a 200 response whose body holds fileName;
                        // onPostExecute reads it only when the status is true.
                        fileName = json.getString("fileName");
                        return "true";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "false";
            }

            @Override
            protected void onPostExecute(String status) {
                super.onPostExecute(status);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    // Clearing the dialog lets the next showProgress create a new dialog with its
                    // own message.
                    progressDialog = null;
                }

                if (!status.equalsIgnoreCase("true")) {
                    Toast.makeText(CompleteUserDetailsActivity.this, application.getLabel(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                } else {
                    // The label text makes submitDetails treat the field as filled; the stored
                    // server name is what it sends.
                    uploadedFileNames.put(fileKey, fileName);
                    ((EditText) innerContainer.findViewWithTag(fileKey)).setText(displayName);
                    if (pendingImageView == null) {
                        return;
                    }
                    String userImageCompleteUrl;
                    // The auth query is joined with & when the name already has a ?v= query and
                    // with ? otherwise: x.png?v=2 becomes x.png?v=2&authToken=..., and x.png
                    // becomes x.png?authToken=....
                    if (fileName.contains("?v=")) {
                        userImageCompleteUrl = fileName + "&authToken=" + application.getAuthToken() + "&userId=" + application.getUserId() + "&orgId=" + application.getOrgId() + "&mobile=mobile";
                    } else {
                        userImageCompleteUrl = fileName + "?authToken=" + application.getAuthToken() + "&userId=" + application.getUserId() + "&orgId=" + application.getOrgId() + "&mobile=mobile";
                    }

                    userImageCompleteUrl = ApiClient.getBaseUrl() + "profile/images/"
                            + userImageCompleteUrl;
                    // SIZE_ORIGINAL loads the image at its own size with a cross-fade into the
                    // pending preview, which is then made visible.
                    imageLoader.load(userImageCompleteUrl).transition(DrawableTransitionOptions.withCrossFade()).override(Target.SIZE_ORIGINAL).into(pendingImageView);
                    pendingImageView.setVisibility(View.VISIBLE);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Handles every RESULT_OK result, whatever the request code. It resolves the picked image to a
     * file path, decodes a reduced bitmap and uploads the compressed bytes for the pending field;
     * when no bitmap is decoded it shows the unsupported-file toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {

        super.onActivityResult(requestCode, resultCode, i);
        if (resultCode == RESULT_OK) {
            Bitmap bm = null;

            if (i.getData() != null) {
                String picturePath = "";
                String fileName = "";
                Uri selectedImage = i.getData();

                // The file path comes from the media DATA column; when the column is missing or
                // the cursor is empty, picturePath stays empty and no bitmap is decoded.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = this.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (columnIndex >= 0 && cursor.moveToFirst()) {
                        picturePath = cursor.getString(columnIndex);
                    }
                    cursor.close();

                    if (picturePath != null && picturePath.length() > 0) {
                        // The upload's display name is the last path segment: /storage/DCIM/a.jpg
                        // gives a.jpg.
                        fileName = picturePath.substring(picturePath.lastIndexOf("/") + 1);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first decode reads only the dimensions so the sample size can be
                        // worked out before decoding pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(picturePath, options);
                        // The sample size targets about 120 by 120 and is capped at 8, so a very
                        // large image is decoded at no less than one eighth of its width and
                        // height.
                        options.inSampleSize = AppUtils.calculateInSampleSize(options, 120, 120);
                        if (options.inSampleSize > 8) {
                            options.inSampleSize = 8;
                        }
                        options.inJustDecodeBounds = false;
                        bm = BitmapFactory.decodeFile(picturePath, options);
                    }
                }
                // The content type from the ContentResolver, such as image/jpeg, is passed to the
                // upload as fileExt.
                String fileExt = this.getContentResolver().getType(i.getData());
                byte[] byteArray;

                if (bm != null && !fileName.isEmpty()) {
                    // Without a pending field key nothing is uploaded, even though a bitmap was
                    // decoded.
                    if (pendingFieldKey != null && pendingFieldKey.length() > 0) {
                        byteArray = AppUtils.compressBitmap(bm, 100);
                        uploadFile(pendingFieldKey, fileName, fileExt, byteArray);
                    }
                }
            }
            // Also covers a result with no data URI, since bm stays null then.
            if (bm == null) {
                Toast.makeText(CompleteUserDetailsActivity.this, application.getLabel(R.string.unsupported_file_alert, "unsupported_file_alert"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Requests an OTP for the phone and returns true, false or a server message; onPostExecute
     * updates or closes the dialog to match. The otp field it sets is what onOtpEntered checks
     * against.
     */
    private class SendOtpTask extends AsyncTask<String, Void, String> {
        /**
         * Kept from doInBackground so the success message can show the number with its dial code.
         */
        String phone;

        @Override
        protected void onPostExecute(String result) {

            // After a resend the dialog is told a new code went out before its message is updated.
            if (otpPending) {
                otpPending = false;
                otpDialog.onOtpResent();
            }

            // On true the dialog shows the otp_sent_on message; on false, or on a server message,
            // the dialog is closed and a toast shows the generic error or that message.
            if (result.equals("true")) {
                otpDialog.setMessage(application.getFormattedLabel(R.string.otp_sent_on, "otp_sent_on", phone));
            } else if (result.equals("false")) {
                if (otpDialog != null) {
                    if (otpDialog.getDialog() != null) {
                        otpDialog.getDialog().dismiss();
                        otpDialog = null;
                    }
                }

                Toast.makeText(CompleteUserDetailsActivity.this, application.getLabel(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            } else {
                // The dialog reference is cleared only when it had a live dialog to dismiss.
                if (otpDialog != null) {
                    if (otpDialog.getDialog() != null) {
                        otpDialog.getDialog().dismiss();
                        otpDialog = null;
                    }
                }
                Toast.makeText(CompleteUserDetailsActivity.this, result, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            // Starts with the default response code so a failed request falls through to the
            // non-200 branch and returns false.
            ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);
            Map<String, String> userProfileUrlParams = new HashMap<>();
            phone = params[0];
            // Spaces are removed from the phone sent to the server, while the phone field keeps
            // them for display.
            userProfileUrlParams.put("phone", params[0].replaceAll(" ", ""));
            userProfileUrlParams.put("token", "YOUR_OTP_TOKEN");

            try {
                response = ApiClient.post("signup/mobile/sendotp", userProfileUrlParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            // A 200 body with response false returns the server's message for the toast; a body
            // that cannot be parsed is logged and still returns true, leaving otp as it was.
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject object = new JSONObject(response.getBody());
                    if (!object.getBoolean("response")) {
                        return object.getString("message");
                    }

                    otp = object.getString("otp");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return "true";
            } else {
                return "false";
            }
        }
    }
}
