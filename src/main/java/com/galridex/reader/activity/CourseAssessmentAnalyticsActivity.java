/*
 * Shows the result of one assessment attempt and lets the learner go to the next course item, view
 * solutions or retake. For offline courses every score comes from the launching intent's extras
 * and is shown at once; otherwise FetchReportTask requests the report off the main thread, fills
 * shared activity fields (counts, marks, accuracy, goal entries, attempt history, pass flag) and
 * renders the cards from them in onPostExecute. The pass flag and reattemptShown, set during that
 * step, together with isControlledFlow and isCompleted from the extras, decide what the next,
 * solution and back actions do. Retaking goes through FetchAssessmentMetaTask, which opens the
 * instruction screen; solutions go through ContentDownloadTask or the player activity.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.harikrishnan.learners.R;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.customviews.DonutChart;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.galridex.reader.entities.LeaderBoardEntity;

import adapters.AssessmentGoalsAdapter;
import adapters.LeaderBoardAdapter;

import utils.AssessmentSession;
import utils.AppUtils;
import utils.ContentDownloadTask;
import utils.AppPreferences;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONObject;

import network.ApiClient;
import network.ApiResponse;

/**
 * For online courses the score fields below are written in FetchReportTask.doInBackground and read
 * later in onPostExecute and the click handlers; AsyncTask runs onPostExecute on the main thread
 * after doInBackground returns, so the values are in place by then.
 */
public class CourseAssessmentAnalyticsActivity extends AppCompatActivity {

    private String assessmentTitle = "";
    private String assessmentId = "";
    /**
     * Kept so fetchAssessmentMeta can cancel an earlier metadata request before it starts a new
     * one.
     */
    private FetchAssessmentMetaTask fetchMetaTask;
    private AssessmentSession courseSession;
    private ContentDownloadTask solutionTask;
    private CardView marksCard, preCourseCard, remarkCard, leaderBoardCard;
    /**
     * Filled from the extras on the offline path or from the user assessment report online; the
     * accuracy text, the count labels and updateDonutChart all use them.
     */
    private int correctCount, incorrectCount, skippedCount;
    private WebView remarkWebView;
    /**
     * Used in the marks summary, in the passing threshold and as the Y-axis maximum of the attempt
     * comparison chart.
     */
    double totalMarks;
    private ProgressBar progressBar;
    private ApplicationLevel appLevel;
    private ScrollView mainContainer;
    /**
     * Stays false on the offline path, which never sets it, so the completion marking in
     * onNextClicked and onBackPressed does not happen there.
     */
    private boolean passed = false;
    private TextView marksObtainedText, correctQuestionsText, incorrectQuestionsText, skippedQuestionsText, timeTakenText, accuracyText, rankText, percentileText;
    private TextView nextItemLabel, viewSolutionLabel, remarkLabel, leaderBoardLabel;
    private Button viewLeaderboardButton;
    private TextView goalReportLabel;
    private AppPreferences appPrefs;
    private String courseType, marksSummary, remarkMessage, marksText, timeTaken, accuracy;
    /**
     * An index of "last" (any case) hides the next-item label; the same value is passed on to
     * ContentDownloadTask and the instruction screen.
     */
    private String courseId = "", index = "";
    private LinearLayout bottomContainer, rankContainer, percentileContainer;
    private TextView preCourseText;
    private ArrayList<AssessmentGoalsEntity> goalEntries;
    DecimalFormat scoreFormat;
    private RecyclerView goalsRecyclerView, leaderBoardRecyclerView;

    private TextView chartLegendsText;

    private boolean isDownloaded = false;
    private boolean isControlledFlow = false;
    private boolean showSolutions = true;

    private DonutChart donutChart;

    int[] resultCounts = new int[4]; // 0-total questions, 1- correct questions, 2- incorrect questions, 3- skipped questions

    /**
     * Slot 0 holds report entry previousAttemptCount - 1 and the last filled slot holds entry 0,
     * so the chart shows the attempts in the reverse of the server's order; marks are read with
     * getInt.
     */
    int[] attemptMarks = new int[]{0, 0, 0, 0, 0};
    /**
     * Only its length is used: it sets how many D labels showAttemptComparisonChart puts on the X
     * axis.
     */
    int[] attemptIndexes = new int[]{0, 1, 2, 3, 4};
    /**
     * Number of attempts plotted, capped at five by Math.min in doInBackground.
     */
    private int previousAttemptCount;
    /**
     * Labels for X positions 0 to 4; each legend line uses the same D number with that attempt's
     * date.
     */
    private final String[] attemptLabels = new String[]{"D1", "D2", "D3", "D4", "D5"};
    /**
     * Opened here with a body tag; doInBackground adds one paragraph per plotted attempt and
     * closes the body only when there is history.
     */
    private final StringBuilder legendBuilder = new StringBuilder("<body>");
    /**
     * Filled only for live tests, from a request that asks for at most five entries.
     */
    private final ArrayList<LeaderBoardEntity> leaderBoardEntries = new ArrayList<>();

    private boolean isLiveTest = false;
    private boolean bookmarkSupport = false;
    private boolean isCompleted = false;

    /**
     * Set when a failed attempt in a controlled, not yet completed flow forces a retake; it blocks
     * completion marking and keeps the re-attempt label visible even when solutions are hidden.
     */
    private boolean reattemptShown = false;

    /**
     * Binds the views, reads the launch extras, sets every label through appLevel.getLabel and
     * wires the three click handlers, then renders the offline result directly or starts
     * FetchReportTask for online courses.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_assessment_analytics);
        Toolbar toolbar = findViewById(R.id.toolbar);
        donutChart = findViewById(R.id.donutChart);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        appPrefs = AppPreferences.getInstance(this);
        appLevel = ApplicationLevel.getInstance();
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays when the
        // application-level setting asks for it.
        if (appLevel.isSecureScreen()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        mainContainer = findViewById(R.id.main_container);
        bottomContainer = findViewById(R.id.bottom_container);
        progressBar = findViewById(R.id.course_report_progress_bar);
        remarkLabel = findViewById(R.id.remark_textview_label);
        TextView quickSummaryLabel = findViewById(R.id.quick_summary_textview_label);
        TextView attemptComparisionLabel = findViewById(R.id.previous_attempt_comparision_label);
        chartLegendsText = findViewById(R.id.chart_legends_text);
        goalReportLabel = findViewById(R.id.goal_wise_report_label);
        goalsRecyclerView = findViewById(R.id.goals_recycler_view);
        nextItemLabel = findViewById(R.id.next_item_label);
        viewSolutionLabel = findViewById(R.id.view_solution_label);
        marksObtainedText = findViewById(R.id.marks_obtained);
        correctQuestionsText = findViewById(R.id.correct_questions_label);
        incorrectQuestionsText = findViewById(R.id.incorrect_questions_label);
        skippedQuestionsText = findViewById(R.id.skipped_questions_label);
        timeTakenText = findViewById(R.id.time_taken_textview);
        accuracyText = findViewById(R.id.accuracy_textview);
        preCourseText = findViewById(R.id.pre_course_textview);
        rankText = findViewById(R.id.rank_textview);
        percentileText = findViewById(R.id.percentile_textview);
        leaderBoardLabel = findViewById(R.id.leader_board_label);
        remarkWebView = findViewById(R.id.remark_text_view);
        TextView goalBreakDownLabel = findViewById(R.id.break_down_label);
        marksCard = findViewById(R.id.marks_card);
        preCourseCard = findViewById(R.id.pre_course_card);
        CardView attemptComparisionCardView = findViewById(R.id.comparision_card);
        remarkCard = findViewById(R.id.remark_card);
        leaderBoardCard = findViewById(R.id.leader_board_card);
        percentileContainer = findViewById(R.id.percentile_container);
        rankContainer = findViewById(R.id.rank_container);
        viewLeaderboardButton = findViewById(R.id.view_leaderboard_button);
        leaderBoardRecyclerView = findViewById(R.id.leader_board_recycler_view);
        // Goal cards scroll sideways.
        goalsRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        Bundle extras = getIntent().getExtras();
        // The live-test flag is read only when the extra exists; otherwise it keeps its default of
        // false.
        if (getIntent().hasExtra("IS_LIVE_TEST")) {
            isLiveTest = extras.getBoolean("IS_LIVE_TEST");
        }
        assessmentTitle = extras.getString("ASSESSMENT_TITLE");
        assessmentId = extras.getString("ASSESSMENT_id");
        isDownloaded = extras.getBoolean("IS_COURSE_DOWNLOADED", false);
        // When these extras are missing, controlled flow and bookmark support default to true,
        // while downloaded and completed default to false.
        isControlledFlow = extras.getBoolean("IS_CONTROLLED_FLOW", true);
        bookmarkSupport = extras.getBoolean("BOOKMARK_SUPPORT", true);
        courseId = extras.getString("COURSE_ID");
        courseType = extras.getString("COURSE_TYPE");
        index = extras.getString("INDEX");
        isCompleted = extras.getBoolean("IS_COMPLETED", false);
        getSupportActionBar().setTitle(assessmentTitle);
        courseSession = AssessmentSession.getInstance();
        // Always two decimals, so 7.5 becomes "7.50" and 10 becomes "10.00".
        scoreFormat = new DecimalFormat("0.00");

        TextView rankLabel = findViewById(R.id.rank_label);
        TextView percentileLabel = findViewById(R.id.percentile_label);
        TextView marksLabel = findViewById(R.id.your_marks_label);
        TextView accuracyLabel = findViewById(R.id.accuracy_label);
        TextView timeTakenLabel = findViewById(R.id.total_time_taken_label);
        TextView correctLabel = findViewById(R.id.answered_text);
        TextView remarkMsgLabel = findViewById(R.id.rank_remark);
        TextView incorrectLabel = findViewById(R.id.unanswered_text);
        TextView skippedLabel = findViewById(R.id.not_visited_text);
        TextView reportRemarkMsgLabel = findViewById(R.id.report_remark);

        remarkLabel.setText(appLevel.getLabel(R.string.remarks, "remarks"));
        quickSummaryLabel.setText(appLevel.getLabel(R.string.quick_summary, "quick_summary"));
        leaderBoardLabel.setText(appLevel.getLabel(R.string.leaderboard, "leaderboard"));
        viewLeaderboardButton.setText(appLevel.getLabel(R.string.course_view_more, "course_view_more"));
        goalBreakDownLabel.setText(appLevel.getLabel(R.string.breakdown, "breakdown"));
        goalReportLabel.setText(appLevel.getLabel(R.string.goal_wise_report, "goal_wise_report"));
        attemptComparisionLabel.setText(appLevel.getLabel(R.string.comparison_with_previous_attempts, "comparison_with_previous_attempts"));
        // onViewSolutionClicked compares this label's text with the view_solution label to tell
        // solutions from a retake, so onPostExecute switches it to re_attempt only when the
        // attempt failed.
        viewSolutionLabel.setText(appLevel.getLabel(R.string.view_solution, "view_solution"));
        rankLabel.setText(appLevel.getLabel(R.string.rank_label, "rank_label"));
        percentileLabel.setText(appLevel.getLabel(R.string.percentile, "percentile"));
        marksLabel.setText(appLevel.getLabel(R.string.your_marks, "your_marks"));
        accuracyLabel.setText(appLevel.getLabel(R.string.accuracy, "accuracy"));
        timeTakenLabel.setText(appLevel.getLabel(R.string.total_time_taken, "total_time_taken"));
        remarkMsgLabel.setText(appLevel.getLabel(R.string.rank_remark, "rank_remark"));
        correctLabel.setText(appLevel.getLabel(R.string.correct, "correct"));
        incorrectLabel.setText(appLevel.getLabel(R.string.incorrect, "incorrect"));
        skippedLabel.setText(appLevel.getLabel(R.string.skipped, "skipped"));
        reportRemarkMsgLabel.setText(appLevel.getLabel(R.string.report_remark_note, "report_remark_note"));
        nextItemLabel.setText(appLevel.getLabel(R.string.next_item, "next_item"));

        // Hidden on the last item of the sequence, since there is no next item to open.
        if (!index.equalsIgnoreCase("last")) {
            nextItemLabel.setVisibility(View.VISIBLE);
        } else {
            nextItemLabel.setVisibility(View.GONE);
        }

        nextItemLabel.setOnClickListener(this::onNextClicked);
        viewSolutionLabel.setOnClickListener(this::onViewSolutionClicked);
        viewLeaderboardButton.setOnClickListener(this::onViewLeaderboardClicked);

        // Offline courses make no request: the progress bar goes away at once, scores come from
        // the extras, and rank, percentile, comparison, goals, remark and leaderboard sections are
        // hidden while the solution label stays visible.
        if (AppUtils.isOfflineCourse(courseType)) {
            progressBar.setVisibility(View.GONE);
            String marksObtained = extras.getString("MARKS_OBTAINED");
            totalMarks = extras.getDouble("TOTAL_MARKS");
            correctCount = extras.getInt("CORRECT_COUNT");
            incorrectCount = extras.getInt("INCORRECT_COUNT");
            skippedCount = extras.getInt("SKIPPED_COUNT");
            // The extra holds seconds, the same unit the online path ends up passing after it
            // divides by 1000.
            timeTaken = AppUtils.formatDuration(extras.getInt("TIME_TAKEN_IN_SECS"));
            // The division is in doubles, so 2 correct and 1 incorrect give 200.0 / 3, shown as
            // "66.67". With no answered questions the result is "0" without decimals.
            accuracy = ((correctCount + incorrectCount) == 0) ? "0" : scoreFormat.format(((correctCount * 100.0) / (correctCount + incorrectCount)));
            resultCounts[0] = extras.getInt("TOTAL_QUESTION");
            resultCounts[1] = extras.getInt("CORRECT_COUNT");
            resultCounts[2] = extras.getInt("INCORRECT_COUNT");
            resultCounts[3] = extras.getInt("SKIPPED_COUNT");
            // The obtained marks string is used as passed in, and only the total is formatted, for
            // example "7/10.00".
            marksSummary = marksObtained + "/" + scoreFormat.format(totalMarks);
            marksObtainedText.setText(marksSummary);
            accuracyText.setText(accuracy + " %");
            timeTakenText.setText(timeTaken);
            correctQuestionsText.setText(String.valueOf(correctCount));
            incorrectQuestionsText.setText(String.valueOf(incorrectCount));
            skippedQuestionsText.setText(String.valueOf(skippedCount));
            rankContainer.setVisibility(View.GONE);
            percentileContainer.setVisibility(View.GONE);
            preCourseCard.setVisibility(View.GONE);
            marksCard.setVisibility(View.VISIBLE);
            attemptComparisionCardView.setVisibility(View.GONE);
            goalReportLabel.setVisibility(View.GONE);
            goalsRecyclerView.setVisibility(View.GONE);
            remarkCard.setVisibility(View.GONE);
            remarkLabel.setVisibility(View.GONE);
            leaderBoardCard.setVisibility(View.GONE);
            leaderBoardLabel.setVisibility(View.GONE);
            attemptComparisionLabel.setVisibility(View.GONE);
            viewSolutionLabel.setVisibility(View.VISIBLE);
            bottomContainer.setVisibility(View.VISIBLE);
        } else {
            // onPreExecute hides the content and shows the progress bar before the request starts.
            FetchReportTask task = new FetchReportTask();
            task.execute();
        }
    }

    /**
     * doInBackground runs off the main thread, so view visibility changes are posted to the UI
     * thread.
     */
    private void hidePercentileContainerOnUiThread() {
        runOnUiThread(this::hidePercentileContainer);
    }

    /**
     * doInBackground returns "true", "false", "Auth token do not match", "SUBMIT_UNDER_PROGRESS"
     * or "HAS_SUBJECTIVE_QUESTIONS", and onPostExecute switches on that string; a non-200 report
     * response or any exception ends in "false". The fields below carry values from the background
     * step to onPostExecute.
     */
    private class FetchReportTask extends AsyncTask<Void, Void, String> {

        /**
         * Set when the assessment-level report has at least one entry; it gates the comparison
         * chart.
         */
        boolean hasAttemptHistory = false;
        /**
         * Read from the assessment settings, defaulting to true; it only matters for live tests.
         */
        boolean showLeaderboard = true;

        String remarkHtml = "", minimumPassingMarks = "", submitMessage = "";

        @Override
        protected String doInBackground(Void... voids) {
            Map<String, String> paramsMap = new HashMap<>();
            try {
                // For live tests the leaderboard is fetched first with limit 5 and skip 0; a
                // non-200 answer leaves the list empty and the report request still runs.
                if (isLiveTest) {
                    paramsMap.put("assessmentId", assessmentId);
                    paramsMap.put("courseId", courseId);
                    paramsMap.put("limit", "5");
                    paramsMap.put("skip", "0");
                    ApiResponse resultsResponse = ApiClient.get("assessments/" + assessmentId + "/org/reports", paramsMap);
                    if (resultsResponse.getStatusCode() == 200) {
                        JSONArray array = new JSONObject(resultsResponse.getBody()).getJSONArray("data");
                        for (int i = 0; i < array.length(); ++i) {
                            LeaderBoardEntity entity = new LeaderBoardEntity();
                            JSONObject object = array.getJSONObject(i);
                            entity.setName(object.getString("fname"));
                            entity.setMarksObtainer(scoreFormat.format(object.getDouble("marksObtained")));
                            entity.setRank(object.getInt("rank"));
                            entity.setProfileImageUrl(ApiClient.getBaseUrl() + "profile/" + object.getString("userId") + "/thumb");
                            leaderBoardEntries.add(entity);
                        }
                    }
                }
                // Clearing drops the limit and skip values, so the report request sends only the
                // assessment and course ids.
                paramsMap.clear();
                paramsMap.put("assessmentId", assessmentId);
                paramsMap.put("courseId", courseId);
                ApiResponse resultRes = ApiClient.get("v1/assessments/" + assessmentId + "/users", paramsMap);
                if (resultRes.getStatusCode() == 200) {
                    // A 200 response whose body is exactly this text signals a rejected token; it
                    // is checked before parsing because the text is not JSON.
                    if (resultRes.getBody().trim().equals("Auth token do not match")) {
                        return "Auth token do not match";
                    }
                    JSONObject resultObj = new JSONObject(resultRes.getBody());
                    // While the submission is still being processed no report is read; the
                    // server's message, or the default text, is shown in a dialog by
                    // onPostExecute.
                    if (resultObj.optBoolean("submitUnderProgress", false)) {
                        submitMessage = resultObj.optString("message", "Your attempt was successfully submitted. Please check after sometime for result.");
                        return "SUBMIT_UNDER_PROGRESS";
                    }
                    JSONObject reportObj;
                    String suffix = "";
                    // A live report is preferred over a practice report, and the one chosen
                    // supplies a "/totalStudents" suffix for the rank, so rank 3 of 40 students
                    // shows "3/40". With neither report, the attempt is treated as awaiting
                    // evaluation.
                    if (resultObj.has("liveReport")) {
                        reportObj = new JSONObject(resultRes.getBody()).getJSONObject("liveReport");
                        // The suffix for live reports comes from the first organisation-level
                        // entry, and only when that key holds an array; otherwise the rank has no
                        // suffix.
                        if (reportObj.has("orgAssessmentLevelReport") && reportObj.get("orgAssessmentLevelReport") instanceof JSONArray) {
                            suffix = "/" + reportObj.getJSONArray("orgAssessmentLevelReport").getJSONObject(0).getString("totalStudents");
                        }
                    } else if (new JSONObject(resultRes.getBody()).has("practiceReport")) {
                        reportObj = new JSONObject(resultRes.getBody()).getJSONObject("practiceReport");
                        suffix = "/" + reportObj.getString("totalStudents");
                    } else {
                        return "HAS_SUBJECTIVE_QUESTIONS";
                    }

                    // Assessment settings: leaderboard, rank, custom messages, solutions and
                    // passing percentage are all read from this object.
                    JSONObject assessmentData = resultObj.getJSONObject("assessment").getJSONObject("galridex:resource");
                    showLeaderboard = assessmentData.optBoolean("galridex:leaderboard", true);

                    JSONArray array = null;
                    JSONObject userAssessmentReportObj;
                    // Goals are built only when both goal-level and question-level reports exist,
                    // and only goals whose questionLevelId equals the first question-level
                    // report's id are kept; otherwise goalEntries stays null, which onPostExecute
                    // treats as no goals.
                    if (reportObj.has("userGoalLevelReport") && reportObj.has("userQuestionLevelReport")) {
                        JSONArray questionIdArray = reportObj.getJSONArray("userQuestionLevelReport");
                        JSONObject questionsObj = questionIdArray.getJSONObject(0);
                        String currentQuestionId = questionsObj.getString("_id");
                        goalEntries = new ArrayList<>();
                        JSONArray goalReportArray = reportObj.getJSONArray("userGoalLevelReport");
                        for (int i = 0; i < goalReportArray.length(); ++i) {
                            AssessmentGoalsEntity entity = new AssessmentGoalsEntity();
                            JSONObject goalObject = goalReportArray.getJSONObject(i);
                            if (goalObject.getString("questionLevelId").equals(currentQuestionId)) {
                                entity.setGoalTitle(goalObject.getString("goalName"));
                                entity.setCorrectQuestions(goalObject.optInt("correctQuestions", 0));
                                entity.setIncorrectQuestions(goalObject.optInt("incorrectQuestions", 0));
                                entity.setSkipped(goalObject.optInt("skipped", 0));
                                entity.setTotalMarks(goalObject.optInt("totalMarks", 0));
                                entity.setTotalQuestions(goalObject.optInt("totalQuestions", 0));
                                entity.setMarksObtained(goalObject.optInt("marksObtained", 0));
                                goalEntries.add(entity);
                            }
                        }
                    }
                    if (reportObj.has("userAssessmentLevelReport")) {
                        array = reportObj.getJSONArray("userAssessmentLevelReport");
                        userAssessmentReportObj = array.getJSONObject(0);

                        // Rank and percentile need both the assessment setting (default on) and
                        // the app preference; percentile also needs more than one student, so a
                        // learner who is the only taker sees no percentile.
                        if (assessmentData.optBoolean("galridex:showRank", true) && appPrefs.isRankEnabled()) {
                            if (reportObj.has("rank")) {
                                String rank = reportObj.getString("rank") + suffix;
                                // The rank is copied into an effectively final local so the lambda
                                // can set it on the UI thread.
                                runOnUiThread(() -> rankText.setText(rank));
                            } else {
                                hideRankContainerOnUiThread();
                            }
                            if (reportObj.has("percentile") && reportObj.has("totalStudents") && reportObj.getInt("totalStudents") > 1) {
                                String percentile = reportObj.getString("percentile");
                                runOnUiThread(() -> percentileText.setText(percentile));
                            } else {
                                hidePercentileContainerOnUiThread();
                            }
                        } else {
                            hidePercentileContainerOnUiThread();
                            hideRankContainerOnUiThread();
                        }
                    } else {
                        userAssessmentReportObj = null;
                    }
                    if (array != null) {
                        // With eight report entries, five are plotted: entries 4, 3, 2, 1 and 0 go
                        // to slots 0 to 4, labelled D1 to D5.
                        previousAttemptCount = Math.min(array.length(), 5);
                        if (previousAttemptCount > 0) {
                            hasAttemptHistory = true;
                            for (int i = previousAttemptCount - 1, pos = 0; i >= 0; --i, ++pos) {
                                // Get score of last 5 attempts
                                attemptIndexes[pos] = pos;
                                // The createdDate time value is formatted for the legend, giving
                                // one "Dn: date" paragraph per slot.
                                long time = array.getJSONObject(i).getJSONObject("createdDate").getLong("time");
                                attemptMarks[pos] = array.getJSONObject(i).getInt("marksObtained");
                                legendBuilder.append("<p>")
                                        .append("D")
                                        .append(String.valueOf(pos + 1))
                                        .append(": ")
                                        .append(AppUtils.formatDate(time, "yyyy-MM-dd HH:mm"))
                                        .append("</p>");
                            }
                            legendBuilder.append("</body>");
                        }
                    }
                    // userAssessmentReportObj is set only when the assessment-level report is
                    // present.
                    double marksObtained = userAssessmentReportObj.getDouble("marksObtained");
                    // The same first report entry supplies total marks, counts and time.
                    totalMarks = userAssessmentReportObj.getDouble("assessmentTotalMarks");
                    correctCount = userAssessmentReportObj.optInt("correctQuestions", 0);
                    incorrectCount = userAssessmentReportObj.optInt("incorrectQuestions", 0);
                    skippedCount = userAssessmentReportObj.optInt("skippedQuestions", 0);
                    // The cast applies to the long before the division, so the value is narrowed
                    // to int and then integer-divided: 125400 becomes 125 seconds.
                    timeTaken = AppUtils.formatDuration((int) userAssessmentReportObj.getLong("totalTime") / 1000);
                    // Same rule as the offline path: skipped questions are left out, so 3 correct,
                    // 1 incorrect and 6 skipped give 75.
                    accuracy = (correctCount + incorrectCount) > 0 ?
                            scoreFormat.format(((correctCount * 100.0) / (correctCount + incorrectCount)))
                            : "0";
                    resultCounts[0] = userAssessmentReportObj.getInt("totalQuestions");
                    resultCounts[1] = correctCount;
                    resultCounts[2] = incorrectCount;
                    resultCounts[3] = skippedCount;
                    // Kept on its own so the leaderboard screen can show the learner's marks
                    // without the total.
                    marksText = scoreFormat.format(marksObtained);
                    marksSummary = marksText + "/" + scoreFormat.format(totalMarks);
                    // Percentage of the total, for example 7.5 of 10 gives 75.0; it drives both
                    // the custom message and the pass check.
                    double scorePercentage = ((marksObtained * 100) / totalMarks);

                    boolean showCustomMessages = assessmentData.optBoolean("galridex:showCustomMessages", false);
                    // Negative marks are clamped to 0 only for message matching, and the first
                    // range with min <= percentage <= max wins. Bounds are read as ints, so with
                    // ranges 0–50 and 51–100 a score of 50.5 matches neither and no remark is set.
                    if (showCustomMessages) {
                        if (scorePercentage < 0) {
                            scorePercentage = 0.0;
                        }
                        JSONArray messagesArray = assessmentData.getJSONArray("galridex:customMessages");
                        for (int i = 0; i < messagesArray.length(); ++i) {
                            JSONObject obj = messagesArray.getJSONObject(i);
                            int min = obj.optInt("min", 0);
                            int max = obj.optInt("max", 0);
                            if (scorePercentage >= min && scorePercentage <= max) {
                                remarkMessage = obj.optString("msg", "");
                                break;
                            }
                        }
                    }
                    // Solutions default to shown; onPostExecute may hide the solution label with
                    // this.
                    showSolutions = assessmentData.optBoolean("galridex:showSolutionsToLearner", true);
                    // No passing percentage, or a passing percentage of 0, counts as a pass. With
                    // 40 percent required on a total of 50, the minimum is "20.00"; 15 marks is 30
                    // percent, so the attempt fails and remarkHtml is built.
                    if (assessmentData.has("galridex:passingPercentage")) {
                        int passingPercent = assessmentData.optInt("galridex:passingPercentage");
                        if (passingPercent == 0 || scorePercentage >= passingPercent) {
                            passed = true;
                        } else {
                            passed = false;
                            DecimalFormat df = new DecimalFormat("#.00");
                            minimumPassingMarks = df.format((passingPercent * totalMarks) / 100);
                            // The marks and total are inserted as raw doubles, so 15 marks out of
                            // 50 read "15.0" and "50.0", while the minimum uses the "#.00" format.
                            remarkHtml = "<body><p>You scored <span style='color:#b02019'>" + marksObtained + "</span> marks out of <span style='color:#025915'>" + totalMarks + "</font>.</p><p> Minimum passing marks are  <span style='color:#025915'>" + minimumPassingMarks + "</span></p></body>";
                            // A failed attempt still returns "true"; the passed flag, not the
                            // return value, tells onPostExecute which buttons to show.
                            return "true";
                        }
                    } else {
                        passed = true;
                    }
                    return "true";
                }
            } catch (Exception e) {
                // Network or JSON failures, including missing keys read with getX, fall through to
                // "false".
                e.printStackTrace();
            }
            return "false";
        }

        /**
         * Shows the outcome chosen by doInBackground; nothing is touched if the activity is
         * already finishing, since its views may be gone.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (isFinishing()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            bottomContainer.setVisibility(View.VISIBLE);
            switch (s) {
                case "true":
                    marksObtainedText.setText(marksSummary);
                    correctQuestionsText.setText(String.valueOf(correctCount));
                    incorrectQuestionsText.setText(String.valueOf(incorrectCount));
                    skippedQuestionsText.setText(String.valueOf(skippedCount));
                    accuracyText.setText(accuracy + " %");
                    timeTakenText.setText(timeTaken);
                    marksCard.setVisibility(View.VISIBLE);
                    preCourseCard.setVisibility(View.GONE);

                    // The "view more" button appears when five or more entries came back, which
                    // matches the limit of 5 requested, so more may exist on the leaderboard
                    // screen.
                    if (isLiveTest && showLeaderboard) {
                        leaderBoardRecyclerView.setLayoutManager(new LinearLayoutManager(CourseAssessmentAnalyticsActivity.this, RecyclerView.VERTICAL, false));
                        LeaderBoardAdapter resultsAdapter = new LeaderBoardAdapter(CourseAssessmentAnalyticsActivity.this, leaderBoardEntries);
                        leaderBoardRecyclerView.setAdapter(resultsAdapter);
                        leaderBoardCard.setVisibility(View.VISIBLE);
                        leaderBoardLabel.setVisibility(View.VISIBLE);
                        if (resultsAdapter.getItemCount() >= 5) {
                            viewLeaderboardButton.setVisibility(View.VISIBLE);
                        } else {
                            viewLeaderboardButton.setVisibility(View.GONE);
                        }
                    } else {
                        leaderBoardCard.setVisibility(View.GONE);
                        leaderBoardLabel.setVisibility(View.GONE);
                    }

                    updateDonutChart();
                    // The goal section is hidden when no goal matched or the goal reports were
                    // absent.
                    if (goalEntries != null && goalEntries.size() > 0) {
                        AssessmentGoalsAdapter goalsAdapter = new AssessmentGoalsAdapter(goalEntries);
                        goalsRecyclerView.setAdapter(goalsAdapter);
                    } else {
                        goalReportLabel.setVisibility(View.GONE);
                        goalsRecyclerView.setVisibility(View.GONE);
                    }
                    // The remark is shown in a WebView with the bundled CSS; mixed content is
                    // allowed so http resources inside the message can load under an https base
                    // URL.
                    if (remarkMessage != null && !remarkMessage.isEmpty()) {
                        remarkWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

                        try (InputStream styleStream = getResources().openRawResource(R.raw.course_activity_css)) {
                            // The stylesheet is read in one go into a buffer sized by available(),
                            // then decoded with the platform default charset.
                            byte[] styleBuffer = new byte[styleStream.available()];
                            styleStream.read(styleBuffer);
                            String html = "<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes, initial-scale=1\"><meta http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n\n";
                            html += "<style type=\"text/css\">\n\n" + new String(styleBuffer) + "\n\n</style>";
                            // Replaces a backslash followed by a quote with &quot; in the head and
                            // CSS part. remarkMessage is appended afterwards, so it is not changed
                            // by this step.
                            html = html.replaceAll("\\\\\"", "&quot;");
                            html += "\n\n</head><body>" + remarkMessage + "</body></html>";
                            String baseURL = appLevel.getDomain();
                            if (!baseURL.contains("http")) {
                                baseURL = "https://" + baseURL;
                            }
                            remarkWebView.loadDataWithBaseURL(baseURL, html, "text/html", "UTF-8", null);
                            // The remark card becomes visible only after the page is queued; if
                            // reading the stylesheet throws, the card keeps its layout visibility.
                            remarkCard.setVisibility(View.VISIBLE);
                            remarkLabel.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        remarkCard.setVisibility(View.GONE);
                        remarkLabel.setVisibility(View.GONE);
                    }

                    // The comparison chart is drawn only when at least one earlier attempt was
                    // read.
                    if (hasAttemptHistory) {
                        showAttemptComparisonChart();
                    }

                    // On failure, an uncontrolled or already completed item offers a retake and
                    // still lets the learner move on; a controlled, incomplete item shows the
                    // minimum-marks note, hides next and sets reattemptShown so a retake is
                    // required.
                    if (!passed) {
                        if (!isControlledFlow || isCompleted) {
                            preCourseCard.setVisibility(View.GONE);
                            viewSolutionLabel.setText(appLevel.getLabel(R.string.re_attempt, "re_attempt"));
                            viewSolutionLabel.setVisibility(View.VISIBLE);
                            nextItemLabel.setVisibility(View.VISIBLE);
                        } else {
                            reattemptShown = true;
                            preCourseText.setText(Html.fromHtml(remarkHtml), TextView.BufferType.SPANNABLE);
                            preCourseCard.setVisibility(View.VISIBLE);
                            viewSolutionLabel.setText(appLevel.getLabel(R.string.re_attempt, "re_attempt"));
                            viewSolutionLabel.setVisibility(View.VISIBLE);
                            nextItemLabel.setVisibility(View.GONE);
                        }
                    } else {
                        // This section will be executed if the user has passed the assessment
                        viewSolutionLabel.setVisibility(View.VISIBLE);
                        nextItemLabel.setVisibility(View.VISIBLE);
                    }

                    // Hiding the solution label also hides the re-attempt text set in the
                    // uncontrolled failure branch, since both use the same view; a forced retake
                    // is left visible.
                    if (!showSolutions && !reattemptShown) {
                        viewSolutionLabel.setVisibility(View.GONE);
                        if (nextItemLabel.getVisibility() == View.GONE) {
                            bottomContainer.setVisibility(View.GONE);
                        }
                    }

                    mainContainer.setVisibility(View.VISIBLE);
                    break;
                // No live or practice report: a dialog that cannot be dismissed by tapping outside
                // explains the attempt was submitted and closes the screen on OK.
                case "HAS_SUBJECTIVE_QUESTIONS":
                    bottomContainer.setVisibility(View.GONE);
                    new AlertDialog.Builder(CourseAssessmentAnalyticsActivity.this)
                            .setTitle(appLevel.getLabel(R.string.successfully_submitted, "successfully_submitted"))
                            .setMessage(appLevel.getLabel(R.string.subjective_question_on_submit_msg, "subjective_question_on_submit_msg"))
                            .setCancelable(false)
                            .setPositiveButton(appLevel.getLabel(R.string.ok, "ok"), this::finishAfterSubjectiveDialog)
                            .show();
                    break;
                // The task is cancelled and the invalid token is handed to AppUtils.
                case "Auth token do not match":
                    cancel(true);
                    AppUtils.handleInvalidAuthToken(CourseAssessmentAnalyticsActivity.this);
                    break;
                case "SUBMIT_UNDER_PROGRESS":
                    bottomContainer.setVisibility(View.GONE);
                    new AlertDialog.Builder(CourseAssessmentAnalyticsActivity.this)
                            .setTitle(appLevel.getLabel(R.string.successfully_submitted, "successfully_submitted"))
                            .setMessage(submitMessage)
                            .setCancelable(false)
                            .setPositiveButton(appLevel.getLabel(R.string.ok, "ok"), this::finishAfterUnderProgressDialog)
                            .show();
                    break;
                // Covers "false": network, status or parsing failure.
                default:
                    Toast.makeText(CourseAssessmentAnalyticsActivity.this, appLevel.getLabel(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }

        }

        /**
         * Hides the content and buttons until the result is known, so half-filled cards never
         * show.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mainContainer.setVisibility(View.INVISIBLE);
            bottomContainer.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Clears the shared assessment session before leaving, then closes this screen.
         */
        private void finishAfterSubjectiveDialog(DialogInterface dialog, int which) {
            courseSession.clearAll();
            dialog.dismiss();
            finish();
        }

        /**
         * Same exit as after the subjective dialog, used while the submission is still being
         * processed.
         */
        private void finishAfterUnderProgressDialog(DialogInterface dialog, int which) {
            courseSession.clearAll();
            dialog.dismiss();
            finish();
        }
    }

    /**
     * Posts the rank hiding to the UI thread for calls made from doInBackground.
     */
    private void hideRankContainerOnUiThread() {
        runOnUiThread(this::hideRankContainer);
    }

    private void hidePercentileContainer() {
        percentileContainer.setVisibility(View.GONE);
    }

    private void hideRankContainer() {
        rankContainer.setVisibility(View.GONE);
    }

    /**
     * Loads the assessment title, instruction text and instruction flag, then replaces this screen
     * with the instruction screen for a fresh attempt. The constructor values shadow the activity
     * fields of the same names, but INDEX is taken from the activity explicitly.
     */
    private class FetchAssessmentMetaTask extends AsyncTask<Void, Void, String> {

        String instruction, title, index, assessmentId;
        boolean isDownloaded;
        boolean showDefaultInstructions = false;

        private FetchAssessmentMetaTask(String title, String assessmentId, String index, boolean isDownloaded) {
            this.index = index;
            this.title = title;
            this.assessmentId = assessmentId;
            this.isDownloaded = isDownloaded;
        }

        @Override
        protected String doInBackground(Void... voids) {
            HashMap<String, String> paramsMap = new HashMap<>();
            try {
                // Any failure, such as a missing data array or resource object, throws and returns
                // "false", which shows a toast.
                ApiResponse metaRes = ApiClient.getWithFlag("assessments/" + assessmentId + "/meta", paramsMap, true);
                JSONObject assessmentObj = new JSONObject(metaRes.getBody()).getJSONArray("data").getJSONObject(0).getJSONObject("galridex:resource");
                title = assessmentObj.getString("galridex:title");
                instruction = assessmentObj.optString("galridex:instruction", "");
                showDefaultInstructions = assessmentObj.optBoolean("galridex:showInstructions", false);
                return "true";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (isFinishing()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            // SOLUTION_MODE false opens a new attempt rather than the solution view, and finish
            // removes this report screen from the back stack.
            if (s.equals("true")) {
                Intent intent = new Intent(CourseAssessmentAnalyticsActivity.this, AssessmentInstructionActivity.class);
                intent.putExtra("TITLE", title);
                intent.putExtra("ITEM_ID", assessmentId);
                intent.putExtra("COURSE_ID", courseId);
                intent.putExtra("COURSE_TYPE", courseType);
                intent.putExtra("IS_DOWNLOADED", isDownloaded);
                intent.putExtra("SOLUTION_MODE", false);
                intent.putExtra("IS_COMPLETED", isCompleted);
                intent.putExtra("IS_CONTROLLED_FLOW", isControlledFlow);
                intent.putExtra("INDEX", CourseAssessmentAnalyticsActivity.this.index);
                intent.putExtra("ASSESSMENT_INSTRUCTION", instruction);
                intent.putExtra("SHOW_DEFAULT_INSTRUCTIONS", showDefaultInstructions);
                intent.putExtra("BOOKMARK_SUPPORT", bookmarkSupport);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(CourseAssessmentAnalyticsActivity.this, appLevel.getLabel(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the item completed only when the attempt passed, was not already completed, no forced
     * retake blocks it and the course is online; the broadcast then asks for the next item with
     * that flag.
     */
    private void onNextClicked(View view) {
        boolean enableNextItem = false;
        if (passed && !isCompleted && (!isControlledFlow || !reattemptShown) && !AppUtils.isOfflineCourse(courseType)) {
            enableNextItem = true;
            appPrefs.markItemCompleted(courseId, assessmentId);
        }
        broadcastOpenCourseItem(assessmentId, "next", enableNextItem);
        finish();
    }

    /**
     * Decides by the label's current text: the view_solution label opens solutions, anything else,
     * meaning the re-attempt text, starts a retake.
     */
    private void onViewSolutionClicked(View view) {
        CharSequence label = viewSolutionLabel.getText();
        String solutionLabel = appLevel.getLabel(R.string.view_solution, "view_solution");
        if (label.equals(solutionLabel)) {
            // Offline courses set solution mode on the shared session and open the player; online
            // courses clear the session and start ContentDownloadTask on the thread pool.
            if (AppUtils.isOfflineCourse(courseType)) {
                courseSession.setSolutionMode(true);
                Intent intent = new Intent(this, AssessmentPlayerActivity2.class);
                startActivity(intent);
            } else {
                courseSession.clearAll();
                solutionTask = new ContentDownloadTask(this, assessmentTitle, assessmentId, courseId, courseType, true, bookmarkSupport, isDownloaded, isControlledFlow, index, false, isCompleted);
                solutionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            courseSession.clearAll();
            fetchAssessmentMeta(assessmentTitle, assessmentId, index, isDownloaded);
        }
    }

    /**
     * Passes the learner's own name, marks, picture URL with its version query and the rank text
     * as shown, so the leaderboard screen can list the learner alongside the others.
     */
    private void onViewLeaderboardClicked(View view) {
        String userId = appLevel.getUserId();
        String url = ApiClient.getBaseUrl() + "profile/" + userId + "/thumb" + "?&v=" + appPrefs.getString("profilePicVersion");
        Intent intent = new Intent(this, LeaderBoardActivity.class);
        intent.putExtra("course_id", courseId);
        intent.putExtra("assessment_id", assessmentId);
        intent.putExtra("name", appPrefs.getString("fname"));
        intent.putExtra("marks", marksText);
        intent.putExtra("profile_pic_url", url);
        intent.putExtra("rank", rankText.getText());
        startActivity(intent);
    }

    /**
     * AsyncTask.cancel stops the earlier task's onPostExecute from running, so only the newest
     * request opens the instruction screen.
     */
    private void fetchAssessmentMeta(String title, String assessmentId, String index, boolean isDownloaded) {
        if (fetchMetaTask != null) {
            fetchMetaTask.cancel(true);
        }
        fetchMetaTask = new FetchAssessmentMetaTask(title, assessmentId, index, isDownloaded);
        fetchMetaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Splits the donut between correct and incorrect answers; DonutChart receives the two angles.
     */
    private void updateDonutChart() {
        int total = correctCount + incorrectCount + skippedCount;
        // The angles are whole degrees, truncated. For 3 correct, 1 incorrect and 1 skipped, the
        // total is 5, which gives 216 and 72. The skipped share is whatever remains of the circle,
        // all of it when no question is counted.
        int correctAngle = total == 0 ? 0 : correctCount * 360 / total;
        int incorrectAngle = total == 0 ? 0 : incorrectCount * 360 / total;
        donutChart.setDonutChartIndexes(correctAngle, incorrectAngle);
    }

    /**
     * Draws one line series with a point for each plotted attempt at X positions 0 to
     * previousAttemptCount - 1, with marks on the Y axis up to totalMarks. The X range from -0.5
     * to 5 keeps all five D labels in view even with fewer points.
     */
    private void showAttemptComparisonChart() {
        XYSeries xySeries = new XYSeries(appLevel.getFormattedLabel(R.string.prev_attempts_count, "prev_attempts_count", previousAttemptCount));
        for (int i = 0; i < previousAttemptCount; ++i) {
            xySeries.add(i, attemptMarks[i]);
        }
        XYMultipleSeriesDataset ds = new XYMultipleSeriesDataset();
        ds.addSeries(xySeries);
        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setColor(0xff009d48);
        renderer.setPointStyle(PointStyle.CIRCLE);
        renderer.setPointStrokeWidth(6);
        renderer.setFillPoints(false);
        renderer.setChartValuesSpacing(8);
        renderer.setChartValuesTextSize(25);
        renderer.setChartValuesTextAlign(Paint.Align.RIGHT);
        renderer.setLineWidth(3);
        renderer.setDisplayChartValues(true);

        XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
        mRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
        // Zero numeric X labels leaves only the D1–D5 text labels added below.
        mRenderer.setXLabels(0);
        mRenderer.setChartTitle("");
        mRenderer.setXTitle("");
        mRenderer.setYTitle("");
        mRenderer.setChartTitleTextSize(32);
        mRenderer.setAxisTitleTextSize(30);
        mRenderer.setLabelsTextSize(30);
        mRenderer.setLegendTextSize(25);
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setPanEnabled(false, false);
        mRenderer.setClickEnabled(false);
        mRenderer.setZoomEnabled(false, false);
        mRenderer.setShowGridY(false);
        mRenderer.setShowGridX(false);
        mRenderer.setFitLegend(true);
        mRenderer.setShowGrid(false);
        mRenderer.setZoomEnabled(false);
        mRenderer.setExternalZoomEnabled(false);
        mRenderer.setAntialiasing(true);
        mRenderer.setInScroll(false);
        mRenderer.setLegendHeight(30);
        mRenderer.setXLabelsAlign(Paint.Align.CENTER);
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        mRenderer.setTextTypeface("sans_serif", Typeface.NORMAL);
        mRenderer.setYLabels(8);
        mRenderer.setYLabelsPadding(5);
        mRenderer.setYAxisMax(totalMarks);
        mRenderer.setXAxisMin(-0.5);
        mRenderer.setXAxisMax(5);
        mRenderer.setBarSpacing(1.0);
        mRenderer.setBackgroundColor(Color.WHITE);
        mRenderer.setMarginsColor(getResources().getColor(R.color.white));
        mRenderer.setApplyBackgroundColor(true);
        mRenderer.setMargins(new int[]{40, 40, 40, 40});
        // All five labels are added even when fewer attempts exist, so the axis always reserves
        // five slots.
        for (int i = 0; i < attemptIndexes.length; i++) {
            mRenderer.addXTextLabel(i, attemptLabels[i]);
        }
        mRenderer.addSeriesRenderer(renderer);
        LinearLayout comparisionChart = findViewById(R.id.comparision_chart_container);
        // Old chart views are removed before adding, so a second call does not stack charts.
        comparisionChart.removeAllViews();
        comparisionChart.addView(ChartFactory.getLineChartView(this, ds, mRenderer));
        // The legend is the HTML built in doInBackground, one date per plotted attempt.
        chartLegendsText.setText(Html.fromHtml(legendBuilder.toString()));
        comparisionChart.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the item id, the action ("next" or "refresh") and whether the next item may open, as a
     * local broadcast within the app process.
     */
    private void broadcastOpenCourseItem(String currentItemId, String action, boolean enableNextItem) {
        Intent intent = new Intent("OPEN_COURSE_ITEM");
        intent.putExtra("CURRENT_ITEM_ID", currentItemId);
        intent.putExtra("ACTION", action);
        intent.putExtra("ENABLE_NEXT_ITEM", enableNextItem);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * When the pass conditions of onNextClicked hold (without its online check), back marks the
     * item completed and broadcasts a refresh instead of the default back handling; either way the
     * screen finishes.
     */
    @Override
    public void onBackPressed() {
        if (passed && !isCompleted && (!isControlledFlow || !reattemptShown)) {
            appPrefs.markItemCompleted(courseId, assessmentId);
            broadcastOpenCourseItem(assessmentId, "refresh", true);
        } else {
            super.onBackPressed();
        }
        finish();
    }

    /**
     * The toolbar's up arrow takes the same path as back, including completion marking.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
