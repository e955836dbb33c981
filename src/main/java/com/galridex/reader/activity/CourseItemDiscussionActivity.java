/*
 * Shows a course item's discussion as plain string rows of the form "userName: text", and hides
 * the post box when IS_SAMPLE is set. One method, load, does both jobs. Called with null, it only
 * fetches. Called with text, it first posts to the organisation's activities path and then fetches
 * the first 50 posts. Either way, the list always reflects the server's answer. Labels come from
 * ApplicationLevel.getLabel, which takes a resource id and a key.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.applicationlevel.ApplicationLevel;
import com.harikrishnan.learners.R;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import network.ApiClient;
import network.ApiResponse;

/** The discussion of one course item: its posts, newest first, and a box to post one (not for samples). */
public class CourseItemDiscussionActivity extends AppCompatActivity {

    private ApplicationLevel appLevel;
    private String itemId;
    private String courseId;
    private ArrayAdapter<String> adapter;
    private TextView emptyView;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_item_discussion);
        appLevel = ApplicationLevel.getInstance();
        itemId = getIntent().getStringExtra("ITEM_ID");
        courseId = getIntent().getStringExtra("COURSE_ID");

        Toolbar toolbar = findViewById(R.id.discussion_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("ITEM_TITLE"));

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ((ListView) findViewById(R.id.discussion_list)).setAdapter(adapter);
        emptyView = findViewById(R.id.discussion_empty);
        emptyView.setText(appLevel.getLabel(R.string.no_discussion_yet, "no_discussion_yet"));
        input = findViewById(R.id.discussion_input);
        input.setHint(appLevel.getLabel(R.string.write_post_hint, "write_post_hint"));
        findViewById(R.id.discussion_send).setOnClickListener(this::onSendClicked);
        if (getIntent().getBooleanExtra("IS_SAMPLE", false)) {
            findViewById(R.id.discussion_post_container).setVisibility(View.GONE);
        }
        // The first fetch passes no text, so nothing is posted.
        load(null);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void onSendClicked(View view) {
        String text = input.getText().toString().trim();
        // Blank or whitespace-only input is ignored, so an empty post is never sent.
        if (!text.isEmpty()) {
            load(text);
        }
    }

    /** Posts the text when there is one, then shows the posts. */
    private void load(String text) {
        String path = "activities/organization/" + appLevel.getOrgId();
        Map<String, String> params = new HashMap<>();
        params.put("courseId", courseId);
        params.put("courseItemId", itemId);
        // Each call to load builds its own params map, and the background step adds to and removes
        // from it. Two loads therefore never share one map.
        ServerTask.run(this, () -> {
            if (text != null) {
                params.put("text", text);
                ApiResponse posted = ApiClient.post(path + "/add", params);
                // When the post fails, its response is returned and the fetch below is skipped.
                if (posted.getStatusCode() != 200) {
                    return posted;
                }
                // The text is removed so it is not sent again with the list request.
                params.remove("text");
            }
            params.put("limit", "50");
            params.put("skip", "0");
            return ApiClient.get(path, params, true);
        }, json -> {
            JSONArray posts = json.getJSONArray("activities");
            List<String> lines = new ArrayList<>();
            for (int i = 0; i < posts.length(); i++) {
                // userName may be absent (optString gives ""), but text is required: getString
                // throws when a post lacks it.
                lines.add(posts.getJSONObject(i).optString("userName") + ": " + posts.getJSONObject(i).getString("text"));
            }
            // Only a call that posted clears the box. A plain refresh leaves a typed draft
            // untouched.
            if (text != null) {
                input.setText("");
            }
            adapter.clear();
            adapter.addAll(lines);
            // The empty message shows only when the answer holds no posts.
            emptyView.setVisibility(lines.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }
}
