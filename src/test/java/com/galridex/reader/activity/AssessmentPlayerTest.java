/*
 * Robolectric tests of the assessment player: opening from course contents and the instructions
 * screen, navigation, answer tallies, language switch, locked flow, bookmarks, error reports, file
 * answers, autosave, the timer, submitting and token handling. Each test signs in first and ends
 * with closeAll. The helpers open, startFrom, started, option, page, click, data and await come
 * from the statically imported AssessmentTestSupport. Server-side effects are checked in the test
 * server's data (assessmentResults, bookmarks, uploads, attempts), with await, because the player
 * sends them off the main thread. The seeded asm-motion assessment has four questions, m1 first
 * and m4 last, and a ten-minute timer.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.activity.AssessmentTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.provider.OpenableColumns;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.Context;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.harikrishnan.learners.R;

import org.json.JSONObject;
import java.io.ByteArrayInputStream;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.fakes.BaseCursor;
import com.galridex.applicationlevel.ApplicationLevel;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import testsupport.TestSupport;
import utils.AppPreferences;
import utils.ContentDownloadTask;

@RunWith(RobolectricTestRunner.class)
public class AssessmentPlayerTest {

    /**
     * Reassigned when a test follows the player into a new player it starts.
     */
    private AssessmentPlayerActivity2 player;

    @Before
    public void setUp() throws Exception {
        signIn();
    }

    @After
    public void tearDown() {
        closeAll();
    }

    private ViewPager pager() {
        return player.findViewById(R.id.questionViewPager);
    }

    private void startMotion() {
        // Opens asm-motion as an online course item through the instructions screen and keeps the
        // player started from there.
        player = startFrom(open(AssessmentInstructionActivity.class, courseItem("asm-motion", "online")), true);
    }

    private static void swipeLeft(View view) {
        // A synthetic swipe: down at 90% of the width, five moves of 15% each, 10 ms apart, ending
        // at 0.9 − 5 × 0.15 = 15%, then up. Idling one second lets the pager settle on the next
        // page.
        long time = android.os.SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        int width = view.getWidth();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, width * 0.9f, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + i * 10, android.view.MotionEvent.ACTION_MOVE, width * (0.9f - i * 0.15f), y, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 60, android.view.MotionEvent.ACTION_UP, width * 0.15f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private TextView resultCount(Dialog dialog, int id) {
        // Looks up count views in the result dialog, not in the player.
        return dialog.findViewById(id);
    }

    @Test
    public void courseAssessmentStartsWithInstructionsAndCountdown() {
        CourseTocActivity2 contents = open(CourseTocActivity2.class, new Intent(ApplicationLevel.getInstance().getContext(),
                CourseTocActivity2.class).putExtra("COURSE_ID", "c102").putExtra("COURSE_TYPE", "online"));
        ListView list = contents.findViewById(R.id.screen_list);
        // The chapter test is the second-to-last row; the last row is clicked only to check that
        // it gets INDEX "last".
        int row = list.getCount() - 2;
        assertEquals("Motion: chapter test", list.getItemAtPosition(row).toString());
        list.performItemClick(list, row, row);
        // The intent is captured now, before the next click records another start.
        Intent item = started(contents);
        list.performItemClick(list, row + 1, row + 1);
        assertEquals("last", started(contents).getStringExtra("INDEX"));
        assertEquals("asm-motion", item.getStringExtra("ITEM_ID"));
        // Course items open in controlled flow.
        assertTrue(item.getBooleanExtra("IS_CONTROLLED_FLOW", false));
        player = startFrom(open(AssessmentInstructionActivity.class, item), false);
        assertEquals(4, pager().getAdapter().getCount());
        // The attempt is not marked started until startAttempt; two idle seconds later it is, and
        // the timer reads 10:00 − 2 s = 00:09:58.
        assertFalse(AppPreferences.getInstance(player).isAssessmentStarted());
        startAttempt(player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(AppPreferences.getInstance(player).isAssessmentStarted());
        assertEquals("00:09:58", ((TextView) player.findViewById(R.id.assessment_timer)).getText().toString());
    }

    @Test
    public void answersMoveAndTallies() {
        startMotion();
        option(player, 1).performClick();
        click(player, R.id.next_button);
        assertEquals(1, pager().getCurrentItem());
        click(player, R.id.prev_button);
        assertEquals(0, pager().getCurrentItem());
        swipeLeft(pager());
        assertEquals(1, pager().getCurrentItem());
        click(player, R.id.prev_button);
        ((Spinner) player.findViewById(R.id.objective_spinner)).setSelection(1);
        TestSupport.settle();
        // Selecting position 1 in the objective spinner jumps to page 2.
        assertEquals(2, pager().getCurrentItem());
        click(player, R.id.assessment_revise_icon);
        ListView list = player.findViewById(R.id.question_list_fragment);
        // The revise icon shows the question list; tapping item 3 jumps there.
        list.performItemClick(list, 3, 3);
        TestSupport.settle();
        assertEquals(3, pager().getCurrentItem());
        click(player, R.id.submit_button_main);
        Dialog result = ShadowDialog.getLatestDialog();
        // Only the first question was answered; of the rest, two count as skipped and one as
        // unattempted.
        assertEquals("1", resultCount(result, R.id.answered_text_count).getText().toString());
        assertEquals("2", resultCount(result, R.id.skipped_text_count).getText().toString());
        assertEquals("1", resultCount(result, R.id.unattempted_text_count).getText().toString());
    }

    @Test
    public void aChoiceOutlivesItsPageBeingRebuilt() throws Exception {
        // Counted first so the new result is found at this index after submitting.
        int results = data().getJSONArray("assessmentResults").length();
        startMotion();
        option(player, 2).performClick();
        click(player, R.id.next_button);
        click(player, R.id.next_button);
        click(player, R.id.prev_button);
        // Moving two pages away and back lets the pager rebuild the first page; the choice must
        // survive, still counting as 1 answered.
        click(player, R.id.prev_button);
        click(player, R.id.submit_button_main);
        Dialog submit = ShadowDialog.getLatestDialog();
        assertEquals("1", resultCount(submit, R.id.answered_text_count).getText().toString());
        submit.findViewById(R.id.submit_test).performClick();
        // The submission is sent off the main thread, so the test polls until a new result
        // appears.
        await(() -> data().optJSONArray("assessmentResults").length() > results);
        JSONObject result = data().getJSONArray("assessmentResults").getJSONObject(results);
        assertEquals(1, result.getInt("incorrectQuestions"));
        // Option 2 is wrong, and the other three questions are unanswered: 4 − 1 = 3 skipped.
        assertEquals(3, result.getInt("skippedQuestions"));
    }

    private JSONObject resource(String id) throws Exception {
        // Edits the seeded assessment's resource object, which tests change before startMotion so
        // the player loads the new settings.
        return data().getJSONObject("assessments").getJSONObject(id).getJSONObject("galridex:resource");
    }

    private static String html(View page, int id) {
        // The HTML last loaded into the given WebView through loadDataWithBaseURL.
        return shadowOf((WebView) page.findViewById(id)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void languageButtonSwitchesQuestionLanguage() {
        startMotion();
        assertTrue(html(page(player), R.id.question_text).contains("average speed"));
        click(player, R.id.change_language_icon);
        // The language button swaps the question to its alternate-language text and the icon to
        // its alternate drawable; a second tap restores English.
        assertTrue(html(page(player), R.id.question_text).contains("औसत चाल"));
        assertEquals(R.drawable.ic_language_alternate, shadowOf(((android.widget.ImageView) player.findViewById(R.id.change_language_icon)).getDrawable()).getCreatedFromResId());
        click(player, R.id.change_language_icon);
        assertTrue(html(page(player), R.id.question_text).contains("average speed"));
    }

    @Test
    public void lockedFlowChecksAnswerBeforeNext() throws Exception {
        resource("asm-motion").put("galridex:lockedFlow", true);
        startMotion();
        // With lockedFlow on, Next stays hidden until the answer is checked.
        assertEquals(View.GONE, player.findViewById(R.id.next_button).getVisibility());
        option(player, 0).performClick();
        click(player, R.id.check_button);
        int red = player.getResources().getColor(R.color.red);
        int green = player.getResources().getColor(R.color.green_button);
        // Checking marks the chosen wrong option red and the correct option 1 green, disables the
        // rest, shows the solution, then reveals Next.
        assertEquals(red, ((android.graphics.drawable.ColorDrawable) option(player, 0).getBackground()).getColor());
        assertEquals(green, ((android.graphics.drawable.ColorDrawable) option(player, 1).getBackground()).getColor());
        assertFalse(option(player, 2).isEnabled());
        assertTrue(html(page(player), R.id.solution_text).contains("50 km/h"));
        assertEquals(View.VISIBLE, player.findViewById(R.id.next_button).getVisibility());
    }

    @Test
    public void bookmarkAndUnbookmark() throws Exception {
        startMotion();
        page(player).findViewById(R.id.bookmark_checkbox).performClick();
        await(() -> "Bookmark added".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject bookmark = data().getJSONArray("bookmarks").getJSONObject(0);
        // Bookmarking the first page must store question m1.
        assertEquals("m1", bookmark.getString("questionId"));
        page(player).findViewById(R.id.bookmark_checkbox).performClick();
        // Settled before awaiting the second toast so the removal's answer is handled first.
        TestSupport.settle();
        await(() -> "Bookmark removed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, data().getJSONArray("bookmarks").length());
    }

    @Test
    public void bookmarkedSubjectiveQuestionOffersNextBookmark() {
        Activity host = open(AssessmentInstructionActivity.class, courseItem("asm-motion", "online"));
        // Bookmark mode with m4 then m1. The JSON uses bare keys and single quotes, which
        // org.json's tokener accepts. m4 is loaded and m1 is kept for later.
        new ContentDownloadTask(host, "[{assessmentId: 'asm-motion', courseId: 'c102', questionId: 'm4'},"
                + " {assessmentId: 'asm-motion', courseId: 'c102', questionId: 'm1'}]").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Opens the player from the intent the task started on the host.
        player = open(AssessmentPlayerActivity2.class, started(host));
        assertEquals(View.GONE, player.findViewById(R.id.check_button).getVisibility());
        // Next on the subjective m4 leads to the remaining bookmark, m1, in a new player. There
        // the check button shows and Next stays hidden, with no bookmarks left.
        click(player, R.id.next_button);
        player = open(AssessmentPlayerActivity2.class, started(player));
        assertEquals(View.VISIBLE, player.findViewById(R.id.check_button).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.next_button).getVisibility());
    }

    @Test
    public void errorReportIsSent() throws Exception {
        startMotion();
        click(player, R.id.report_question_icon);
        ((TextView) dialogFragment(player).requireView().findViewById(R.id.error_description)).setText("Option b is misspelt");
        dialogFragment(player).requireView().findViewById(R.id.send_error_report).performClick();
        await(() -> "Thank you, the error was reported.".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject report = data().getJSONArray("assessmentErrorReports").getJSONObject(0);
        // The report must carry the current question m1 and the typed description.
        assertEquals("m1", report.getString("qid"));
        assertEquals("Option b is misspelt", report.getString("description"));
    }

    /** The picked file as the content resolver describes it. */
    private static class PickedFile extends BaseCursor {
        /**
         * Every column other than DISPLAY_NAME maps to index 1, and every string read returns
         * "photo.jpg" and every long returns 5, so name and size both come from here.
         */
        @Override
        public int getColumnIndex(String column) {
            return column.equals(OpenableColumns.DISPLAY_NAME) ? 0 : 1;
        }

        @Override
        public boolean moveToFirst() {
            return true;
        }

        @Override
        public String getString(int column) {
            return "photo.jpg";
        }

        @Override
        public long getLong(int column) {
            return 5;
        }
    }

    @Test
    public void fileAnswerIsUploadedAndRemoved() throws Exception {
        startMotion();
        // Page 3 is m4, the question that takes a file answer.
        player.goToPage(3);
        TestSupport.settle();
        page(player).findViewById(R.id.upload_file_button).performClick();
        Intent chooser = shadowOf(player).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://answers/photo.jpg");
        // The cursor and stream are registered for the URI so the player can read the file's name,
        // size and bytes.
        shadowOf(player.getContentResolver()).setCursor(uri, new PickedFile());
        shadowOf(player.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("image".getBytes()));
        shadowOf(player).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        await(() -> ((TextView) page(player).findViewById(R.id.uploaded_file_name)).getText().toString().equals("photo.jpg"));
        JSONObject upload = data().getJSONArray("assessmentUploads").getJSONObject(0);
        assertEquals("m4", upload.getString("questionId"));
        // Size 5 is the value PickedFile.getLong returns.
        assertEquals(5, upload.getInt("size"));
        page(player).findViewById(R.id.remove_file_button).performClick();
        await(() -> page(player).findViewById(R.id.upload_file_button).getVisibility() == View.VISIBLE);
        assertEquals(0, data().getJSONArray("assessmentUploads").length());
    }

    private JSONObject savedAttempt() {
        JSONObject attempts = data().optJSONObject("assessmentAttempts");
        // Attempts are keyed "user/assessment"; "u1001/asm-motion" is the signed-in user's attempt
        // in this data.
        return attempts == null ? null : attempts.optJSONObject("u1001/asm-motion");
    }

    private void autosave() {
        // Builds the save task and runs it at once instead of waiting for its schedule.
        player.createSaveTimerTask();
        player.saveTimerTask.run();
    }

    @Test
    public void autosaveSendsTheAnswers() throws Exception {
        startMotion();
        option(player, 1).performClick();
        autosave();
        await(() -> savedAttempt() != null);
        // Option 1 of m1 is saved as "b".
        assertEquals("b", savedAttempt().getJSONObject("answers").getJSONArray("m1").getString(0));
    }

    @Test
    public void backAsksThenSavesAndLeaves() throws Exception {
        startMotion();
        option(player, 1).performClick();
        player.onBackPressed();
        // The negative button of the back dialog is the one that saves and leaves, as the
        // assertions show.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.settle();
        assertTrue(player.isFinishing());
        await(() -> savedAttempt() != null);
    }

    @Test
    public void timeRunningOutForcesTheResultDialog() {
        startMotion();
        // Idling one second past ten minutes runs the timer out: it shows 00:00:00 and forces the
        // result dialog, which continue_test does not close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10).plusSeconds(1));
        Dialog result = ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        assertEquals("00:00:00", ((TextView) player.findViewById(R.id.assessment_timer)).getText().toString());
        result.findViewById(R.id.continue_test).performClick();
        assertTrue(result.isShowing());
    }

    @Test
    public void submitWaitsForTheMinimumTime() throws Exception {
        resource("asm-motion").put("galridex:minimumTime", 5);
        startMotion();
        click(player, R.id.assessment_timer);
        Dialog result = ShadowDialog.getLatestDialog();
        // With a five-minute minimum time, submit is hidden and the dialog explains the wait.
        assertEquals(View.GONE, result.findViewById(R.id.submit_test).getVisibility());
        assertEquals("You can submit after 5 minutes.", ((TextView) result.findViewById(R.id.submit_msg)).getText().toString());
    }

    @Test
    public void submitWithoutNetworkKeepsTheTest() throws Exception {
        startMotion();
        option(player, 1).performClick();
        shadowOf((ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network and an unreachable server, submitting must toast the generic
        // error and keep the player open.
        System.setProperty("readerapi.url", "http://127.0.0.1:1/readerapi/");
        click(player, R.id.assessment_timer);
        ShadowDialog.getLatestDialog().findViewById(R.id.submit_test).performClick();
        await(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(player.isFinishing());
    }

    @Test
    public void authTokenMismatchLogsOut() {
        startMotion();
        // The token is replaced after the player is open, so the autosave request is refused; the
        // player must finish and the user be signed out.
        ApplicationLevel.getInstance().setAuthToken("expired");
        autosave();
        await(player::isFinishing);
        assertFalse(TestSupport.session().isLoggedIn());
    }
}
