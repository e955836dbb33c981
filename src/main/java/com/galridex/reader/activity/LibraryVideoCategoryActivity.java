/*
 * Each instance shows one level. It reads the breadcrumb titles from its caller, adds its own
 * title, and asks the server for the subcategories and videos under QUERY_DATA at ITEM_LEVEL.
 * Subcategories fill the first rows and the categories list in the same order, and video titles
 * follow. Only the first categories.size() rows therefore open anything. Opening a subcategory
 * starts another instance of this screen one level deeper.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.harikrishnan.learners.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import network.ApiClient;

/**
 * The user's videos, one category level at a time: the subcategories of a category, then its
 * videos. A subcategory opens the next level. Extras: ITEM_TITLE (String, the screen's title),
 * QUERY_DATA (String, the category's id; "" for the top level), ITEM_LEVEL (int),
 * BREAD_CRUM (ArrayList&lt;String&gt;, the titles of the levels above, shown before the title).
 */
public class LibraryVideoCategoryActivity extends AppCompatActivity {

    private final List<JSONObject> categories = new ArrayList<>();
    private final ArrayList<String> breadCrumbs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_video_category);
        // Read as a plain Serializable and copied element by element with String.valueOf, so a
        // missing or non-list extra leaves the list empty.
        Object above = getIntent().getSerializableExtra("BREAD_CRUM");
        if (above instanceof List) {
            for (Object title : (List<?>) above) {
                breadCrumbs.add(String.valueOf(title));
            }
        }
        // A missing title becomes an empty last crumb rather than "null".
        breadCrumbs.add(nonNull(getIntent().getStringExtra("ITEM_TITLE")));
        // Example: crumbs [Science, Physics] plus the title Optics give "Science › Physics ›
        // Optics".
        setTitle(TextUtils.join(" › ", breadCrumbs));
        ListView list = findViewById(R.id.screen_list);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Rows past the subcategories are videos, and tapping them does nothing here.
            if (position < categories.size()) {
                openCategory(categories.get(position));
            }
        });
        Map<String, String> params = new HashMap<>();
        // At the top level, the defaults give level "0" and an empty queryData.
        params.put("level", String.valueOf(getIntent().getIntExtra("ITEM_LEVEL", 0)));
        params.put("queryData", nonNull(getIntent().getStringExtra("QUERY_DATA")));
        ServerTask.run(this, () -> ApiClient.get("videos/categories", params), json -> {
            JSONArray subcategories = json.getJSONArray("categories");
            JSONArray videos = json.getJSONArray("videos");
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < subcategories.length(); i++) {
                categories.add(subcategories.getJSONObject(i));
                // The trailing › marks the row as a subcategory rather than a video.
                rows.add(subcategories.getJSONObject(i).optString("title") + " ›");
            }
            rows.addAll(ServerTask.texts(videos, "title"));
            ServerTask.showRows(this, rows);
        });
    }

    private void openCategory(JSONObject category) {
        Intent intent = new Intent(this, LibraryVideoCategoryActivity.class);
        intent.putExtra("ITEM_TITLE", category.optString("title"));
        intent.putExtra("QUERY_DATA", category.optString("_id"));
        intent.putExtra("ITEM_LEVEL", getIntent().getIntExtra("ITEM_LEVEL", 0) + 1);
        // The copy already ends with this screen's title, so the next level appends its own title
        // after it.
        intent.putExtra("BREAD_CRUM", new ArrayList<>(breadCrumbs));
        startActivity(intent);
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }
}
