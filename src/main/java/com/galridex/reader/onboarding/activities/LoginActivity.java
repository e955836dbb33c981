/*
 * Reads the email and password and hands signIn to ServerTask with onSignedIn as the success step.
 * signIn does the network work in order: the login call, then, only after it succeeds and its
 * session data is stored, the organisation config, the full profile and the unread count; a
 * failure in any of those later calls is skipped without undoing the login. onSignedIn then picks
 * what to open next from the intent extras, flags the home screen for a restart, and sends the
 * user to finish sign-up when a required field is empty.
 */
package com.galridex.reader.onboarding.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.activity.CompleteUserDetailsActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.UserSignUpActivity;
import com.galridex.reader.activity.ServerTask;
import com.harikrishnan.learners.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import network.ApiClient;
import network.ApiResponse;
import utils.AppPreferences;
import utils.AppUtils;

/**
 * Signs the user in with email and password (POST login, as the sign-up screen sends it), saves
 * the session, the organisation's config, the user's profile and unread notification count, and
 * closes; the home screen then reopens on the tab its login prompt asked for. The server's error
 * (wrong password, empty field) is shown. Extras, all optional: BOOK_ENTITY_FLAG (boolean: only
 * return to the caller, the home screen stays as it is), COURSE_WEB_URL (String: open that
 * course's page after login), IS_CART_READY (String: "true" opens billing of the cart after login);
 * the home screen also puts GO_TO_TAB.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText emailView;
    private EditText passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(R.string.login_title);
        emailView = findViewById(R.id.login_email);
        passwordView = findViewById(R.id.login_password);
        findViewById(R.id.login_button).setOnClickListener(view -> login());
        findViewById(R.id.login_signup_link).setOnClickListener(view -> openSignUp());
    }

    private void login() {
        // Only the email is trimmed; the password is sent exactly as typed, spaces included.
        String email = emailView.getText().toString().trim();
        String password = passwordView.getText().toString();
        ServerTask.run(this, () -> signIn(this, email, password), json -> onSignedIn());
    }

    /** Background: the login call; on success the session is saved, then the config, profile and count fetched. */
    public static ApiResponse signIn(Context context, String email, String password) throws IOException, JSONException {
        AppPreferences session = AppPreferences.getInstance(context);
        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        String prefixedEmail = session.getEmailPrefix() + "-" + email;
        Map<String, String> params = new HashMap<>();
        params.put("email", prefixedEmail);
        params.put("password", password);
        params.put("app", "android");
        params.put("deviceId", AppUtils.getDeviceId(context));
        params.put("model", appLevel.getDeviceModel());
        params.put("osversion", appLevel.getOsVersion());
        if (session.getPubId().length() > 0) {
            params.put("pubId", session.getPubId());
        }
        ApiResponse response = ApiClient.post("login", params);
        // A non-200 answer is returned as it is, before anything is saved, so a failed login
        // leaves the stored session unchanged.
        if (response.getStatusCode() != 200) {
            return response;
        }
        JSONObject user = new JSONObject(response.getBody());
        // _id, userId and authToken are required: a missing one throws JSONException out of
        // signIn; the other two tokens default to an empty string.
        appLevel.setRecordId(user.getString("_id"));
        appLevel.setUserId(user.getString("userId"));
        appLevel.setAuthToken(user.getString("authToken"));
        appLevel.setMicroserviceAuthToken(user.optString("microserviceAuthToken"));
        appLevel.setCommunityToken(user.optString("communityToken"));
        if (user.has("downloadedCourses")) {
            session.setDownloadedCourses(user.getJSONArray("downloadedCourses").toString());
        }
        // Saves the email the server reports, or the prefixed login name when it sends none, with
        // an empty phone as fallback.
        session.saveUserDetails(user.optString("userEmail", prefixedEmail), password,
                user.optString("phone", ""), "", user.getString("userId"), user.getString("authToken"));

        // Each follow-up call is checked on its own status and skipped on failure; the login stays
        // successful and the original login response is what signIn returns.
        ApiResponse config = ApiClient.get("organizations/" + appLevel.getOrgId() + "/config", new HashMap<>());
        if (config.getStatusCode() == 200) {
            session.setString("organisation_json", config.getBody());
        }
        ApiResponse profile = ApiClient.get("/user/getById", new HashMap<>());
        if (profile.getStatusCode() == 200) {
            JSONObject profileJson = new JSONObject(profile.getBody());
            if (profileJson.has("loginToken")) {
                session.setLoginToken(profileJson.getString("loginToken"));
            }
            // The whole profile JSON is saved as well, login token included.
            session.saveUserDetails(profileJson.toString());
        }
        ApiResponse notifications = ApiClient.get("notifications", new HashMap<>());
        if (notifications.getStatusCode() == 200) {
            // A missing unread field counts as zero.
            session.setNotificationCount(new JSONObject(notifications.getBody()).optInt("unread"));
        }
        return response;
    }

    private void onSignedIn() {
        String courseWebUrl = getIntent().getStringExtra("COURSE_WEB_URL");
        // A course URL wins over a ready cart; at most one of the two screens is opened.
        if (courseWebUrl != null) {
            startActivity(AppUtils.getCourseWebIntent(this).putExtra("COURSE_WEB_URL", courseWebUrl));
        } else if ("true".equals(getIntent().getStringExtra("IS_CART_READY"))) {
            startActivity(new Intent(this, BillingDetailsActivity.class));
        }
        // Without BOOK_ENTITY_FLAG the home screen is flagged to restart when it next resumes.
        if (!getIntent().getBooleanExtra("BOOK_ENTITY_FLAG", false)) {
            HomeScreenActivity.restartHomeOnResume = true;
        }
        // The profile form is started after any course or billing screen, and this screen finishes
        // in every case.
        if (!hasCompletedSignUp()) {
            startActivity(new Intent(this, CompleteUserDetailsActivity.class));
        }
        finish();
    }

    /** Whether the user's profile holds every required field of the organisation's sign-up form. */
    private boolean hasCompletedSignUp() {
        AppPreferences session = AppPreferences.getInstance(this);
        JSONArray fields = session.getOrgConfig().optJSONArray("userProfileFields");
        // A missing field list, or one with no required sign-up field, counts as complete.
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            if (field.optBoolean("isPartOfSignup") && field.optBoolean("isRequired")
                    && session.getString(field.optString("key")).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** The sign-up form, with the extras this screen was given (it passes them back on "already a user"). */
    private void openSignUp() {
        // finish() closes this screen, so going back from sign-up does not return here.
        startActivity(new Intent(this, UserSignUpActivity.class).putExtras(getIntent()));
        finish();
    }
}
