/*
 * Fills the learner's own row directly from the extras, then fetches the assessment's reports.
 * Each report entry becomes a LeaderBoardEntity, added to the rows list the adapter already holds.
 * The adapter is notified once, after all entries are added. rank is read as a CharSequence, so
 * any spans the caller set reach the TextView.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galridex.reader.entities.LeaderBoardEntity;
import com.harikrishnan.learners.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import adapters.LeaderBoardAdapter;
import network.ApiClient;

/**
 * The whole leaderboard of a course assessment, under the learner's own row.
 * Extras: course_id, assessment_id, name, marks, profile_pic_url, rank (as shown, "rank/total").
 */
public class LeaderBoardActivity extends AppCompatActivity {

    /**
     * Shared with LeaderBoardAdapter and filled in place, so the adapter only shows new rows after
     * notifyDataSetChanged.
     */
    private final ArrayList<LeaderBoardEntity> rows = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leader_board);
        String courseId = getIntent().getStringExtra("course_id");
        String assessmentId = getIntent().getStringExtra("assessment_id");
        ((TextView) findViewById(R.id.leader_rank)).setText(getIntent().getCharSequenceExtra("rank"));
        ((TextView) findViewById(R.id.leader_name)).setText(getIntent().getStringExtra("name"));
        ((TextView) findViewById(R.id.leader_marks)).setText(getIntent().getStringExtra("marks"));
        Glide.with(this).load(getIntent().getStringExtra("profile_pic_url")).into((ImageView) findViewById(R.id.leader_avatar));
        RecyclerView list = findViewById(R.id.leader_board_recycler_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new LeaderBoardAdapter(this, rows));
        HashMap<String, String> params = new HashMap<>();
        params.put("assessmentId", assessmentId);
        params.put("courseId", courseId);
        // assessmentId is sent both in the path and as a parameter.
        ServerTask.run(this, () -> ApiClient.get("assessments/" + assessmentId + "/org/reports", params), json -> {
            // Marks always show two decimals: 7.5 becomes "7.50" and 3 becomes "3.00".
            DecimalFormat format = new DecimalFormat("0.00");
            JSONArray data = json.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject row = data.getJSONObject(i);
                LeaderBoardEntity entity = new LeaderBoardEntity();
                // fname, marksObtained, rank and userId are all required; getString, getDouble and
                // getInt throw when one is missing.
                entity.setName(row.getString("fname"));
                entity.setMarksObtainer(format.format(row.getDouble("marksObtained")));
                entity.setRank(row.getInt("rank"));
                // The avatar address is built from the base URL and the user id, not read from the
                // answer.
                entity.setProfileImageUrl(ApiClient.getBaseUrl() + "profile/" + row.getString("userId") + "/thumb");
                rows.add(entity);
            }
            list.getAdapter().notifyDataSetChanged();
        });
    }
}
