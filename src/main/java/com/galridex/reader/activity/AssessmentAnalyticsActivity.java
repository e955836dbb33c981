package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.harikrishnan.learners.R;

import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.HashMap;

import network.ApiClient;
import network.ApiResponse;
import utils.AppUtils;

/**
 * The result of a library assessment: with an instant report, the learner's marks, counts,
 * accuracy, time and rank from the server; otherwise the post-submit message.
 * Extras: ASSESSMENT_id, ASSESSMENT_TITLE, ASSESSMENT_TYPE, INSTANT_REPORT, POST_SUBMIT_MESSAGE.
 */
public class AssessmentAnalyticsActivity extends AppCompatActivity {

    private ApplicationLevel appLevel;
    private String assessmentId;
    private TextView messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_analytics);
        appLevel = ApplicationLevel.getInstance();
        assessmentId = getIntent().getStringExtra("ASSESSMENT_id");
        ((TextView) findViewById(R.id.assessment_title)).setText(getIntent().getStringExtra("ASSESSMENT_TITLE"));
        messageText = findViewById(R.id.result_message);
        if (getIntent().getBooleanExtra("INSTANT_REPORT", false)) {
            new FetchResultTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            String message = getIntent().getStringExtra("POST_SUBMIT_MESSAGE");
            messageText.setText(message != null && !message.isEmpty() ? message : appLevel.getLabel(R.string.answerssubmitted, "answerssubmitted"));
        }
    }

    private class FetchResultTask extends AsyncTask<Void, Void, String> {

        private JSONObject report;
        private JSONObject attempt;

        @Override
        protected String doInBackground(Void... voids) {
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("assessmentId", assessmentId);
                ApiResponse response = ApiClient.get("v1/assessments/" + assessmentId + "/users", params);
                String body = response.getBody().trim();
                if (body.equals("Auth token do not match")) {
                    return body;
                }
                JSONObject result = new JSONObject(body);
                if (result.optBoolean("submitUnderProgress", false)) {
                    report = result;
                    return "SUBMIT_UNDER_PROGRESS";
                }
                report = result.has("liveReport") ? result.getJSONObject("liveReport") : result.getJSONObject("practiceReport");
                attempt = report.getJSONArray("userAssessmentLevelReport").getJSONObject(0);
                return "true";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            switch (result) {
                case "true":
                    DecimalFormat format = new DecimalFormat("0.00");
                    int correct = attempt.optInt("correctQuestions", 0);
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
                    findViewById(R.id.result_container).setVisibility(View.VISIBLE);
                    break;
                case "SUBMIT_UNDER_PROGRESS":
                    messageText.setText(report.optString("message"));
                    break;
                case "Auth token do not match":
                    AppUtils.handleInvalidAuthToken(AssessmentAnalyticsActivity.this);
                    break;
                default:
                    Toast.makeText(AssessmentAnalyticsActivity.this, appLevel.getLabel(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
