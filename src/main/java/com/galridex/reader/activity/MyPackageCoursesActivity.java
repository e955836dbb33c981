/*
 * Sets the package title, then fetches the package's courses through ServerTask.run. Each entry in
 * the answer's data array becomes one row showing its title.
 */
package com.galridex.reader.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.harikrishnan.learners.R;

import java.util.HashMap;

import network.ApiClient;

/**
 * The courses of a package the user owns, from the server (GET packages/{id}/courses). Extras:
 * PACKAGE_ID (String), PACKAGE_TITLE (String, the screen's title).
 */
public class MyPackageCoursesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_package_courses);
        setTitle(getIntent().getStringExtra("PACKAGE_TITLE"));
        String packageId = getIntent().getStringExtra("PACKAGE_ID");
        // The rows hold titles only, and no tap handler is set, so the courses are listed but
        // cannot be opened from here.
        ServerTask.run(this, () -> ApiClient.get("packages/" + packageId + "/courses", new HashMap<>()),
                json -> ServerTask.showRows(this, ServerTask.texts(json.getJSONArray("data"), "title")));
    }
}
