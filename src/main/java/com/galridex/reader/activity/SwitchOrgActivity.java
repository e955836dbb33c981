/*
 * Loads the organisation list into screen_list and keeps the JSON array in a field, so a tapped
 * row's position picks the matching object. Choosing one fetches that organisation's config. Only
 * once the config arrives are the id, name and config saved to AppPreferences and the home screen
 * started in a fresh task. Back either reopens home or behaves as usual, depending on the extra
 * the screen was started with.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.reader.home.activities.HomeActivity;
import com.harikrishnan.learners.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

import network.ApiClient;
import utils.AppPreferences;

/**
 * Lists the organisations from the server; picking one makes it the app's organisation, with
 * its config, and reopens the home screen. Extra IS_FROM_HOME (boolean): the home screen closed
 * itself to open this one, so going back reopens it.
 */
public class SwitchOrgActivity extends AppCompatActivity {

    /**
     * Rows are built from this array in order, so a row's position indexes it directly. It starts
     * empty until the list arrives.
     */
    private JSONArray organisations = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_org);
        setTitle(R.string.switch_org_title);
        ListView list = findViewById(R.id.screen_list);
        list.setOnItemClickListener((parent, view, position, id) -> choose(organisations.optJSONObject(position)));
        ServerTask.run(this, () -> ApiClient.get("organizations", new HashMap<>()), json -> {
            organisations = json.getJSONArray("data");
            ServerTask.showRows(this, ServerTask.texts(organisations, "name"));
        });
    }

    private void choose(JSONObject organisation) {
        // The id goes into the config path and is saved only after the config arrives, so a failed
        // config call leaves the earlier organisation saved.
        String orgId = organisation.optString("_id");
        ServerTask.run(this, () -> ApiClient.get("organizations/" + orgId + "/config", new HashMap<>()),
                config -> {
                    AppPreferences session = AppPreferences.getInstance(this);
                    session.setOrganisationId(orgId);
                    session.setOrgName(organisation.optString("name"));
                    // The config is stored as a raw JSON string under the organisation_json key.
                    session.setString("organisation_json", config.toString());
                    reopenHome();
                });
    }

    private void reopenHome() {
        Intent home = new Intent(this, HomeActivity.class);
        // Clearing the task removes this screen and everything under it, so home starts afresh
        // with the new organisation and back cannot return to the old stack.
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(home);
        finish();
    }

    @Override
    public void onBackPressed() {
        // When home closed itself to open this screen, back starts home again without changing the
        // organisation.
        if (getIntent().getBooleanExtra("IS_FROM_HOME", false)) {
            reopenHome();
        } else {
            super.onBackPressed();
        }
    }
}
