package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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
import utils.AppUtils;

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
        emptyView.setText(appLevel.getLocalizedString(R.string.no_discussion_yet, "no_discussion_yet"));
        input = findViewById(R.id.discussion_input);
        input.setHint(appLevel.getLocalizedString(R.string.write_post_hint, "write_post_hint"));
        findViewById(R.id.discussion_send).setOnClickListener(this::onSendClicked);
        if (getIntent().getBooleanExtra("IS_SAMPLE", false)) {
            findViewById(R.id.discussion_post_container).setVisibility(View.GONE);
        }
        new DiscussionTask(null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void onSendClicked(View view) {
        String text = input.getText().toString().trim();
        if (!text.isEmpty()) {
            new DiscussionTask(text).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /** Posts the text when there is one, then loads the posts; gives them, or null on failure. */
    private class DiscussionTask extends AsyncTask<Void, Void, List<String>> {

        private final String text;
        private boolean online;

        DiscussionTask(String text) {
            this.text = text;
        }

        @Override
        protected List<String> doInBackground(Void... voids) {
            online = AppUtils.isOnline(CourseItemDiscussionActivity.this);
            if (!online) {
                return null;
            }
            String path = "activities/organization/" + appLevel.getOrganizationId();
            Map<String, String> params = new HashMap<>();
            params.put("courseId", courseId);
            params.put("courseItemId", itemId);
            try {
                if (text != null) {
                    params.put("text", text);
                    if (ApiClient.post(path + "/add", params).getStatusCode() != 200) {
                        return null;
                    }
                    params.remove("text");
                }
                params.put("limit", "50");
                params.put("skip", "0");
                ApiResponse response = ApiClient.get(path, params, true);
                if (response.getStatusCode() == 200) {
                    JSONArray posts = new JSONObject(response.getBody()).getJSONArray("activities");
                    List<String> lines = new ArrayList<>();
                    for (int i = 0; i < posts.length(); i++) {
                        lines.add(posts.getJSONObject(i).optString("userName") + ": " + posts.getJSONObject(i).getString("text"));
                    }
                    return lines;
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<String> lines) {
            if (lines == null) {
                Toast.makeText(CourseItemDiscussionActivity.this, online
                        ? appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong")
                        : appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                return;
            }
            if (text != null) {
                input.setText("");
            }
            adapter.clear();
            adapter.addAll(lines);
            emptyView.setVisibility(lines.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
