/*
 * Shows the title extra, then either fetches the user's report when INSTANT_REPORT is set and
 * fills the result views in showResult, or shows POST_SUBMIT_MESSAGE. When that message is missing
 * or empty, the answers-submitted label is shown instead. ASSESSMENT_TYPE is not read by this
 * screen.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.harikrishnan.learners.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.HashMap;

import network.ApiClient;
import utils.AppUtils;

/**
 * The result of a library assessment: with an instant report, the learner's marks, counts,
 * accuracy, time and rank from the server; otherwise the post-submit message.
 * Extras: ASSESSMENT_id, ASSESSMENT_TITLE, ASSESSMENT_TYPE, INSTANT_REPORT, POST_SUBMIT_MESSAGE.
 */
public class AssessmentAnalyticsActivity extends AppCompatActivity {

    private ApplicationLevel appLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_analytics);
        appLevel = ApplicationLevel.getInstance();
        String assessmentId = getIntent().getStringExtra("ASSESSMENT_id");
        ((TextView) findViewById(R.id.assessment_title)).setText(getIntent().getStringExtra("ASSESSMENT_TITLE"));
        if (getIntent().getBooleanExtra("INSTANT_REPORT", false)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("assessmentId", assessmentId);
            ServerTask.run(this, () -> ApiClient.get("v1/assessments/" + assessmentId + "/users", params), this::showResult);
        } else {
            String message = getIntent().getStringExtra("POST_SUBMIT_MESSAGE");
            ((TextView) findViewById(R.id.result_message)).setText(message != null && !message.isEmpty() ? message : appLevel.getLabel(R.string.answerssubmitted, "answerssubmitted"));
        }
    }

    /** The instant report; a report still waiting for marks has neither report and shows the failure. */
    private void showResult(JSONObject result) throws JSONException {
        // liveReport wins when both are present; with neither, getJSONObject throws JSONException
        // and nothing below runs.
        JSONObject report = result.has("liveReport") ? result.getJSONObject("liveReport") : result.getJSONObject("practiceReport");
        // Only the first entry of userAssessmentLevelReport is shown.
        JSONObject attempt = report.getJSONArray("userAssessmentLevelReport").getJSONObject(0);
        // Two decimals on both sides: 7.5 of 10 shows as "7.50/10.00".
        DecimalFormat format = new DecimalFormat("0.00");
        // Accuracy is an integer percentage of answered questions only, skipped ones left out: 2
        // correct and 1 incorrect give 200/3 = 66; with none answered it is 0, avoiding a division
        // by zero.
        int correct = attempt.optInt("correctQuestions", 0);
        // totalTime is in milliseconds and is divided by 1000 into whole seconds before formatting
        // (95400 gives 95). The rank line is empty when the report has no "rank".
        int incorrect = attempt.optInt("incorrectQuestions", 0);
        ((TextView) findViewById(R.id.marks_obtained)).setText(format.format(attempt.optDouble("marksObtained", 0)) + "/"
                + format.format(attempt.optDouble("assessmentTotalMarks", 0)));
        ((TextView) findViewById(R.id.result_counts)).setText(appLevel.getLabel(R.string.correct, "correct") + " " + correct + ", "
                + appLevel.getLabel(R.string.incorrect, "incorrect") + " " + incorrect + ", "
                + appLevel.getLabel(R.string.skipped, "skipped") + " " + attempt.optInt("skippedQuestions", 0));
        ((TextView) findViewById(R.id.accuracy_textview)).setText(appLevel.getLabel(R.string.accuracy, "accuracy") + " "
                + (correct + incorrect == 0 ? 0 : correct * 100 / (correct + incorrect)) + " %");
        ((TextView) findViewById(R.id.time_taken_textview)).setText(appLevel.getLabel(R.string.total_time_taken, "total_time_taken") + " "
                + AppUtils.formatDuration((int) (attempt.optLong("totalTime", 0) / 1000)));
        ((TextView) findViewById(R.id.rank_textview)).setText(report.has("rank")
                ? appLevel.getLabel(R.string.rank_label, "rank_label") + " " + report.optString("rank") + "/" + report.optString("totalStudents") : "");
        // Made visible only after every field above has been set, so a report that fails to parse
        // leaves the container as the layout has it.
        findViewById(R.id.result_container).setVisibility(View.VISIBLE);
    }
}
