/*
 * Robolectric tests of the course assessment report. Each test plays asm-motion or asm-light
 * through the instruction screen and the player with chosen options, submits, and opens the report
 * that the submit starts. They check scores, rank, charts, the leaderboard and the solution,
 * re-attempt and next-item actions. Some tests change the stub server's stored data between the
 * submit and opening the report, so the report reads the altered data. Every test signs in fresh
 * and closes all opened screens afterwards.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.activity.AssessmentTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.customviews.DonutChart;
import com.harikrishnan.learners.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CourseAssessmentReportTest {

    /**
     * This temporary folder serves as the sdcard root for the offline test and is removed after
     * each test.
     */
    @Rule
    public TemporaryFolder sdcard = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        signIn();
    }

    @After
    public void tearDown() {
        // closeAll destroys the players so that their timers stop before the next test.
        closeAll();
    }

    /**
     * These are option indexes to pick on each page of asm-motion. Picking RIGHT_M1, RIGHT_M2,
     * RIGHT_M3 and NONE scores 3 correct and 1 skipped for 12.00/20.00, and NONE skips a page.
     */
    private static final int[] RIGHT_M1 = {1};
    private static final int[] RIGHT_M2 = {0, 1};
    private static final int[] RIGHT_M3 = {0};
    private static final int[] NONE = {};

    /** Plays asm-motion with the choices and opens the course report the submit leads to. */
    private CourseAssessmentAnalyticsActivity submitMotion(int[]... choices) {
        return open(CourseAssessmentAnalyticsActivity.class, submitted(choices));
    }

    /** Plays asm-motion with the choices; the course report the submit starts, not yet opened. */
    private static Intent submitted(int[]... choices) {
        // The "online" course type sends the attempt to the stub server, which scores it.
        AssessmentPlayerActivity2 player = startFrom(open(AssessmentInstructionActivity.class, courseItem("asm-motion", "online")), true);
        answerAndSubmit(player, choices);
        Intent report = started(player);
        // A submitted online course attempt always leads to a report marked as a live test.
        assertTrue(report.getBooleanExtra("IS_LIVE_TEST", false));
        return report;
    }

    /** Opens the report of a right, right, right, skipped attempt whose stored result lacks the given fields. */
    private static CourseAssessmentAnalyticsActivity reportWithout(String... fields) throws Exception {
        // The submit must come first so that a stored result exists. The fields are removed from
        // the latest result before the report opens, so the report loads the trimmed copy. An
        // empty results array would throw here.
        Intent report = submitted(RIGHT_M1, RIGHT_M2, RIGHT_M3, NONE);
        JSONArray results = data().getJSONArray("assessmentResults");
        for (String field : fields) {
            results.getJSONObject(results.length() - 1).remove(field);
        }
        return open(CourseAssessmentAnalyticsActivity.class, report);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void onlineSubmitShowsTheCourseReport() {
        CourseAssessmentAnalyticsActivity report = submitMotion(RIGHT_M1, RIGHT_M2, RIGHT_M3, NONE);
        assertEquals("12.00/20.00", text(report, R.id.marks_obtained));
        assertEquals("3", text(report, R.id.correct_questions_label));
        assertEquals("1", text(report, R.id.skipped_questions_label));
        assertEquals("3/7", text(report, R.id.rank_textview));
        assertEquals("50.00", text(report, R.id.percentile_textview));
        DonutChart donut = report.findViewById(R.id.donutChart);
        // The donut has no size inside the activity under test, so it is laid out and drawn into
        // its own 100-by-100 bitmap. The pixel read sits on the ring at the right edge.
        Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        donut.layout(0, 0, 100, 100);
        donut.draw(new Canvas(drawn));
        assertEquals(0xff009d48, drawn.getPixel(95, 50));
        assertEquals(2, ((RecyclerView) report.findViewById(R.id.goals_recycler_view)).getAdapter().getItemCount());
        assertTrue(shadowOf((WebView) report.findViewById(R.id.remark_text_view)).getLastLoadDataWithBaseURL().data.contains("Well done"));
        View chart = ((LinearLayout) report.findViewById(R.id.comparision_chart_container)).getChildAt(0);
        Bitmap plot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // The first chart in the container is laid out at 400 by 300, and every pixel is then
        // scanned for the same color checked on the donut.
        chart.layout(0, 0, 400, 300);
        chart.draw(new Canvas(plot));
        int[] pixels = new int[400 * 300];
        plot.getPixels(pixels, 0, 400, 0, 0, 400, 300);
        assertTrue(java.util.stream.IntStream.of(pixels).anyMatch(color -> color == 0xff009d48));
        assertTrue(text(report, R.id.chart_legends_text).contains("D3"));
        // The report previews 5 leaderboard rows, while the full board opened next lists all 7,
        // which matches the "/7" in the rank.
        assertEquals(5, ((RecyclerView) report.findViewById(R.id.leader_board_recycler_view)).getAdapter().getItemCount());
        click(report, R.id.view_leaderboard_button);
        Intent full = started(report);
        // The rank is passed as a CharSequence extra, so it is read with getCharSequenceExtra.
        assertEquals("3/7", full.getCharSequenceExtra("rank").toString());
        LeaderBoardActivity board = open(LeaderBoardActivity.class, full);
        assertEquals(7, ((RecyclerView) board.findViewById(R.id.leader_board_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void reportWithoutGoalsShowsTheRest() throws Exception {
        CourseAssessmentAnalyticsActivity report = reportWithout("goals");
        assertEquals("12.00/20.00", text(report, R.id.marks_obtained));
        assertEquals("3/7", text(report, R.id.rank_textview));
        assertTrue(text(report, R.id.chart_legends_text).contains("D3"));
        // Without goals, only the goals list is hidden; marks, rank and chart still render.
        assertEquals(View.GONE, report.findViewById(R.id.goals_recycler_view).getVisibility());
    }

    @Test
    public void reportWithoutQuestionCountsShowsTheMarks() throws Exception {
        CourseAssessmentAnalyticsActivity report = reportWithout("correctQuestions", "incorrectQuestions", "skippedQuestions");
        assertEquals("12.00/20.00", text(report, R.id.marks_obtained));
        // Missing question counts fall back to 0, and accuracy to "0 %", while the marks still
        // come from the result.
        assertEquals("0", text(report, R.id.correct_questions_label));
        assertEquals("0 %", text(report, R.id.accuracy_textview));
    }

    @Test
    public void offlineCourseAssessmentIsScoredOnTheDeviceThenShowsSolutions() throws Exception {
        // The file path is built as sdcardPath, then the course id, then the item id, then the
        // item id again with ".json". The server's own asm-light JSON is written there so that the
        // "sdcard" course type reads the same questions from the device.
        File file = new File(sdcard.getRoot(), "c102/asm-light/asm-light.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data().getJSONObject("assessments").getJSONObject("asm-light").toString().getBytes(StandardCharsets.UTF_8));
        TestSupport.session().setString("sdcardPath", sdcard.getRoot().getPath());
        AssessmentPlayerActivity2 player = startFrom(open(AssessmentInstructionActivity.class, courseItem("asm-light", "sdcard")), true);
        // Two pages are answered and two are skipped. The device scores this as 2.00 of 12.00 with
        // 1 incorrect, and 1 correct of 2 attempted gives the "50.00 %" accuracy.
        answerAndSubmit(player, new int[]{0}, new int[]{0}, NONE, NONE);
        Intent result = started(player);
        assertEquals("2.00", result.getStringExtra("MARKS_OBTAINED"));
        assertEquals(1, result.getIntExtra("INCORRECT_COUNT", -1));
        // No assessmentAttempts entry exists on the server, which shows the offline attempt was
        // never sent.
        assertFalse(data().has("assessmentAttempts"));
        CourseAssessmentAnalyticsActivity report = open(CourseAssessmentAnalyticsActivity.class, result);
        assertEquals("2.00/12.00", text(report, R.id.marks_obtained));
        assertEquals("50.00 %", text(report, R.id.accuracy_textview));
        click(report, R.id.view_solution_label);
        AssessmentPlayerActivity2 solutions = open(AssessmentPlayerActivity2.class, started(report));
        assertEquals("Correct answer", ((TextView) page(solutions).findViewById(R.id.solution_remark)).getText().toString());
        assertFalse(option(solutions, 0).isEnabled());
        // Settling after the page change lets the pager create the fragment for page 1 before
        // page() looks for it.
        solutions.goToPage(1);
        TestSupport.settle();
        assertEquals("Wrong answer", ((TextView) page(solutions).findViewById(R.id.solution_remark)).getText().toString());
    }

    @Test
    public void onlineViewSolutionReloadsTheAttemptWithTheKey() throws Exception {
        // The pass mark is lowered to 30 percent. The failing test shows that a failed
        // controlled-flow attempt turns this label into Re-attempt, so this attempt must pass for
        // the label to open solutions.
        data().getJSONObject("assessments").getJSONObject("asm-motion").getJSONObject("galridex:resource").put("galridex:passingPercentage", 30);
        CourseAssessmentAnalyticsActivity report = submitMotion(new int[]{0}, RIGHT_M2, RIGHT_M3, NONE);
        click(report, R.id.view_solution_label);
        AssessmentPlayerActivity2 solutions = open(AssessmentPlayerActivity2.class, started(report));
        // The reloaded attempt shows the chosen wrong option 0 as checked with the red background,
        // and the correct option 1 with the green_button color.
        assertTrue(option(solutions, 0).isChecked());
        assertEquals(solutions.getResources().getColor(R.color.red), ((android.graphics.drawable.ColorDrawable) option(solutions, 0).getBackground()).getColor());
        assertEquals(solutions.getResources().getColor(R.color.green_button), ((android.graphics.drawable.ColorDrawable) option(solutions, 1).getBackground()).getColor());
        assertTrue(shadowOf((WebView) page(solutions).findViewById(R.id.solution_text)).getLastLoadDataWithBaseURL().data.contains("50 km/h"));
    }

    @Test
    public void failInControlledFlowOffersReattempt() {
        // With these choices the attempt fails, so the report offers a re-attempt instead of the
        // next item.
        CourseAssessmentAnalyticsActivity report = submitMotion(new int[]{0}, new int[]{2}, new int[]{1}, NONE);
        assertEquals(View.VISIBLE, report.findViewById(R.id.pre_course_card).getVisibility());
        assertEquals(View.GONE, report.findViewById(R.id.next_item_label).getVisibility());
        assertEquals("Re-attempt", text(report, R.id.view_solution_label));
        click(report, R.id.view_solution_label);
        Intent instructions = started(report);
        assertEquals("asm-motion", instructions.getStringExtra("ITEM_ID"));
        assertTrue(instructions.getStringExtra("ASSESSMENT_INSTRUCTION").contains("Answer all four questions"));
        // Starting the instructions again also finishes the report.
        assertTrue(report.isFinishing());
    }

    @Test
    public void passedNextItemOpensTheNextCourseItem() {
        CourseAssessmentAnalyticsActivity report = submitMotion(RIGHT_M1, RIGHT_M2, RIGHT_M3, NONE);
        // A one-element array lets the anonymous receiver hand the intent back to the test.
        Intent[] sent = new Intent[1];
        LocalBroadcastManager.getInstance(report).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent[0] = intent;
            }
        }, new IntentFilter("OPEN_COURSE_ITEM"));
        // LocalBroadcastManager delivers through the main looper, and the settle inside click
        // delivers the broadcast before sent[0] is read.
        click(report, R.id.next_item_label);
        assertEquals("next", sent[0].getStringExtra("ACTION"));
        assertTrue(sent[0].getBooleanExtra("ENABLE_NEXT_ITEM", false));
        // Passing records asm-motion in the session's offline data before the report finishes.
        assertTrue(TestSupport.session().getOfflineData().contains("asm-motion"));
        assertTrue(report.isFinishing());
    }
}
