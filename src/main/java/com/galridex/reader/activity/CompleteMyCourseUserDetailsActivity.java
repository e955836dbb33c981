/*
 * Builds one labelled text box per config profile field flagged isPartOfMyCourses and prefills it
 * with the session value stored under the field's key. Two parallel lists keep box i paired with
 * field i. Save checks the boxes in that order and stops at the first blank one with a message
 * naming it. Otherwise it collects key/value pairs into one JSON object. The upload and the
 * profile refetch run off the main thread through ServerTask.run. On success, the home screen's
 * courseListRefresh flag is raised and this screen closes.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.harikrishnan.learners.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import network.ApiClient;
import network.ApiResponse;
import utils.AppPreferences;

/**
 * Asks for the profile fields the organisation needs before My Courses (config
 * userProfileFields with isPartOfMyCourses), each one required. Saving sends them to the server
 * (POST /users/{userId}/profile, as the sign-up details screen does) and keeps the updated
 * profile, where the home screen checks them; then My Courses opens.
 */
public class CompleteMyCourseUserDetailsActivity extends AppCompatActivity {

    /**
     * Filled only together with fields, in onCreate, so both lists always have the same length and
     * order; save depends on that pairing.
     */
    private final List<EditText> fieldViews = new ArrayList<>();
    private final List<JSONObject> fields = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_my_course_user_details);
        setTitle(R.string.profile_fields_title);
        AppPreferences session = AppPreferences.getInstance(this);
        LinearLayout container = findViewById(R.id.profile_fields);
        JSONArray profileFields = session.getOrgConfig().optJSONArray("userProfileFields");
        for (int i = 0; profileFields != null && i < profileFields.length(); i++) {
            JSONObject field = profileFields.optJSONObject(i);
            if (field.optBoolean("isPartOfMyCourses", false)) {
                TextView label = new TextView(this);
                label.setText(field.optString("displayName", field.optString("key")));
                container.addView(label);
                EditText input = new EditText(this);
                // The hint repeats the label so that save can name a missing field using only its
                // box.
                input.setHint(label.getText());
                input.setText(session.getString(field.optString("key")));
                container.addView(input);
                fields.add(field);
                fieldViews.add(input);
            }
        }
        findViewById(R.id.profile_fields_save).setOnClickListener(view -> save());
    }

    private void save() {
        JSONObject userData = new JSONObject();
        try {
            for (int i = 0; i < fields.size(); i++) {
                String value = fieldViews.get(i).getText().toString().trim();
                // The text is trimmed first, so a box holding only spaces counts as empty. Nothing
                // is sent until every box passes this check.
                if (value.isEmpty()) {
                    ServerTask.showMessage(this, getString(R.string.profile_field_required,
                            fieldViews.get(i).getHint()));
                    return;
                }
                // getString throws JSONException when a config field has no key, which ends save
                // without sending anything.
                userData.put(fields.get(i).getString("key"), value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        ServerTask.run(this, () -> send(userData), profile -> {
            // The flag is set before finish so it is already in place when the home screen comes
            // back to the front.
            HomeScreenActivity.courseListRefresh = true;
            finish();
        });
    }

    /** Background: the fields to the server, then the updated profile saved. */
    private ApiResponse send(JSONObject userData) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("userData", userData.toString());
        ApiResponse response = ApiClient.post("/users/" + ApplicationLevel.getInstance().getUserId() + "/profile", params);
        // A failed upload is handed back unchanged, so the profile is not refetched and the caller
        // sees the upload's status.
        if (response.getStatusCode() != 200) {
            return response;
        }
        // The stored profile is replaced only on a 200 answer. The fetch's response is returned
        // either way, so the success step receives the profile answer, not the upload's.
        ApiResponse profile = ApiClient.get("/user/getById", new HashMap<>());
        if (profile.getStatusCode() == 200) {
            AppPreferences.getInstance(this).saveUserDetails(profile.getBody());
        }
        return profile;
    }
}
