/*
 * Builds the request parameters from the typed query and the two extras each time the button is
 * pressed. It runs the call through ServerTask and lists the title of each returned object using
 * ServerTask.showRows.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.harikrishnan.learners.R;

import java.util.HashMap;
import java.util.Map;

import network.ApiClient;

/**
 * Searches what the tab it was opened from lists (GET search). Extras: FROM_TAB (String:
 * "Public Forum", "Affiliate Links" or "My Bookmarks"; none means the store) and FEED_TYPE
 * (String, the forum feed).
 */
public class SearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setTitle(R.string.search_title);
        EditText queryView = findViewById(R.id.search_query);
        findViewById(R.id.search_button).setOnClickListener(view -> {
            String fromTab = getIntent().getStringExtra("FROM_TAB");
            String feedType = getIntent().getStringExtra("FEED_TYPE");
            Map<String, String> params = new HashMap<>();
            params.put("query", queryView.getText().toString().trim());
            // Missing extras get defaults: fromTab becomes Store and feedType an empty string.
            // Every request therefore carries all three parameters.
            params.put("fromTab", fromTab == null ? "Store" : fromTab);
            params.put("feedType", feedType == null ? "" : feedType);
            // On a 200 answer, the titles of the data array fill screen_list, and an empty array
            // shows the nothing-found text. A missing data key throws JSONException inside the
            // answer, and ServerTask then shows its general failure text.
            ServerTask.run(this, () -> ApiClient.get("search", params),
                    json -> ServerTask.showRows(this, ServerTask.texts(json.getJSONArray("data"), "title")));
        });
    }
}
