/*
 * onCreate sets up the buttons and requests the assessment's meta; the answer sets submitted,
 * resource and the title, loads the instruction HTML and calls showState. showState derives both
 * buttons and the status text from resource and from whether the assessment is done. It runs again
 * in onResume, so returning from the player after a submission switches the screen to the
 * submitted view through submittedAssessmentId. Until the meta arrives resource is null and both
 * buttons stay hidden.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.harikrishnan.learners.R;

import org.json.JSONObject;

import java.util.HashMap;

import network.ApiClient;
import utils.ContentDownloadTask;

/**
 * A library assessment from "My Assessments": its title and instructions from the server and a
 * start button. Once it is submitted (here or earlier) it shows as submitted with its result.
 * Extras: ASSESSMENT_id, ASSESSMENT_TITLE.
 */
public class AssessmentDetailActivity extends AppCompatActivity {

    /** Set by the player when it submits a library assessment. */
    public static String submittedAssessmentId;

    private String assessmentId;
    private String title;
    private JSONObject resource;
    /**
     * The server's flag; the static submittedAssessmentId covers a submission made in this process
     * after the meta was fetched.
     */
    private boolean submitted;
    private ApplicationLevel appLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_detail);
        appLevel = ApplicationLevel.getInstance();
        assessmentId = getIntent().getStringExtra("ASSESSMENT_id");
        title = getIntent().getStringExtra("ASSESSMENT_TITLE");
        ((TextView) findViewById(R.id.assessment_title)).setText(title);
        Button start = findViewById(R.id.start_button);
        start.setText(appLevel.getLabel(R.string.start, "start"));
        // The player is started through ContentDownloadTask with this assessment's title and id;
        // the other arguments are fixed.
        start.setOnClickListener(v -> new ContentDownloadTask(this, title, assessmentId, "", "", false, true, false, false, "", false, false)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        Button result = findViewById(R.id.result_button);
        result.setText(appLevel.getLabel(R.string.view_result, "view_result"));
        // Reads resource, which is set whenever this button is visible, because showState shows it
        // only once resource is loaded.
        result.setOnClickListener(v -> {
            Intent intent = new Intent(this, AssessmentAnalyticsActivity.class);
            intent.putExtra("ASSESSMENT_id", assessmentId);
            intent.putExtra("ASSESSMENT_TITLE", title);
            intent.putExtra("ASSESSMENT_TYPE", resource.optString("galridex:assessmentType"));
            // INSTANT_REPORT decides whether AssessmentAnalyticsActivity fetches a report or shows
            // the post-submit message.
            intent.putExtra("INSTANT_REPORT", resource.optBoolean("galridex:instantReport"));
            intent.putExtra("POST_SUBMIT_MESSAGE", resource.optString("galridex:postSubmitMessage"));
            startActivity(intent);
        });
        ServerTask.run(this, () -> ApiClient.get("assessments/" + assessmentId + "/meta", new HashMap<>()), json -> {
            JSONObject data = json.getJSONArray("data").getJSONObject(0);
            submitted = data.optBoolean("submitted", false);
            resource = data.getJSONObject("galridex:resource");
            // The server's title replaces the extra's only when the resource carries one.
            title = resource.optString("galridex:title", title);
            ((TextView) findViewById(R.id.assessment_title)).setText(title);
            ((WebView) findViewById(R.id.instruction_webview)).loadDataWithBaseURL(null, resource.optString("galridex:instruction"), "text/html", "UTF-8", null);
            showState();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, while resource is still null.
        showState();
    }

    private void showState() {
        // equals on assessmentId tolerates a null static id, which counts as not submitted.
        boolean done = submitted || assessmentId.equals(submittedAssessmentId);
        TextView status = findViewById(R.id.assessment_status);
        status.setText(done ? appLevel.getLabel(R.string.submitted, "submitted") : "");
        findViewById(R.id.start_button).setVisibility(resource != null && !done ? View.VISIBLE : View.GONE);
        findViewById(R.id.result_button).setVisibility(resource != null && done ? View.VISIBLE : View.GONE);
    }
}
