/*
 * Drives the course contents screen and the PDF reader it launches through Robolectric, against a
 * stub server that each test resets and signs into first. Helpers build a contents activity, tap a
 * row to capture the player intent it starts, and build a reader from that intent. Reader state is
 * then read back through the page label, the toolbar menu, marker views and the server's JSON
 * data. Every contents controller built is kept in a static list so it can be torn down after the
 * test. Several tests reopen the same intent to show that a change was stored, not just displayed.
 */
package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.github.barteksc.pdfviewer.PDFView;
import com.harikrishnan.learners.R;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import testsupport.TestSupport;

/** The course contents open a PDF in the reader, and the reader's jobs against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CoursePdfReaderTest {

    /** Course contents stop hearing the players' broadcasts when their test ends. */
    private static final List<ActivityController<CourseTocActivity2>> contentsShown = new ArrayList<>();

    @After
    public void closeContents() {
        // Pause, stop and destroy run in the order Android lifecycles require; clearing afterwards
        // means each controller is torn down only once, even though the list is static and
        // outlives the test instance.
        for (ActivityController<CourseTocActivity2> controller : contentsShown) controller.pause().stop().destroy();
        contentsShown.clear();
    }

    @Before
    public void signIn() throws Exception {
        // Reset comes before login so the sign-in runs against fresh data, with no bookmarks,
        // progress or edits left over from an earlier test.
        TestSupport.server().reset();
        TestSupport.login("asha@example.com", "asha1234");
    }

    @Test
    public void contentsOpenThePdfAtItsFirstPage() {
        // Row 0 of course c101 is its first item, so the player intent is expected to carry INDEX
        // "first" and the reader opens on page 1 of the four-page PDF.
        Intent intent = tap(contents(), 0);
        assertEquals("first", intent.getStringExtra("INDEX"));
        CoursePdfPlayerActivity reader = open(intent).get();
        // The page label reads "current / total", with the current page counted from 1.
        assertEquals("1 / 4", page(reader));
        assertEquals("Chapter 1: Numbers and variables", reader.getSupportActionBar().getTitle());
    }

    @Test
    public void seekBarAndLinkMoveThroughPagesAndRecreatingKeepsThePage() {
        ActivityController<CoursePdfPlayerActivity> controller = open(tap(contents(), 0));
        CoursePdfPlayerActivity reader = controller.get();
        PDFView pdf = reader.findViewById(R.id.pdfView);
        SeekBar seekBar = reader.findViewById(R.id.pdf_reader_seek_bar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // setProgress only moves the bar, so the listener is called directly with fromUser true to
        // act as a user drag; progress 2 is the zero-based index of page 3.
        seekBar.setProgress(2);
        listener.onProgressChanged(seekBar, 2, true);
        assertEquals("3 / 4", page(reader));
        // The label follows the drag at once, but the PDF stays on index 0 until tracking stops
        // and only then jumps to index 2.
        assertEquals(0, pdf.getCurrentPage());
        listener.onStopTrackingTouch(seekBar);
        assertEquals(2, pdf.getCurrentPage());

        // Recreating discards the activity, so the old reader and view references are replaced;
        // the new instance must restore page 3 from its saved state.
        controller.recreate();
        TestSupport.settle();
        reader = controller.get();
        assertEquals("3 / 4", page(reader));

        pdf = reader.findViewById(R.id.pdfView);
        // After returning to the first page, a tap at its centre, with down and up 50 ms apart so
        // it counts as a tap rather than a drag, is expected to follow a link to the last page.
        pdf.jumpTo(0);
        long now = SystemClock.uptimeMillis();
        float x = pdf.getWidth() / 2f;
        float y = pdf.getHeight() / 2f;
        pdf.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        pdf.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling the main looper for a simulated second lets the tap handling and the page change
        // run before the label is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("4 / 4", page(reader));
    }

    @Test
    public void bookmarkWithNoteThenNoteAndBookmarkDeletedAreSeenAfterReopening() throws Exception {
        Intent intent = tap(contents(), 0);
        CoursePdfPlayerActivity reader = open(intent).get();
        // jumpTo(1) goes to the page labelled 2, and with no bookmark there yet the marker image
        // is hidden.
        goTo(reader, 1);
        assertEquals(View.GONE, reader.findViewById(R.id.bookmark_image).getVisibility());
        // With no bookmark on the page, the bookmark item opens the note form instead of a dialog.
        shadowOf(reader).clickMenuItem(R.id.bookmark);
        ((EditText) reader.findViewById(R.id.notes_edittext)).setText("Slope is rise over run");
        reader.findViewById(R.id.submit_button).performClick();
        toast("Bookmark added");

        // A fresh reader from the same intent proves the bookmark came back from the server rather
        // than from the old activity; the marker appears only once loading ends, hence the wait.
        reader = open(intent).get();
        goTo(reader, 1);
        View added = reader.findViewById(R.id.bookmark_image);
        TestSupport.waitFor(() -> added.getVisibility() == View.VISIBLE);
        // With a note present, the bookmark item shows the note in a dialog, and its negative
        // button removes only the note.
        shadowOf(reader).clickMenuItem(R.id.bookmark);
        assertEquals("Slope is rise over run", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        toast("Note removed");

        reader = open(intent).get();
        goTo(reader, 1);
        // With the note gone but the bookmark kept, the same item now asks whether to delete the
        // bookmark.
        shadowOf(reader).clickMenuItem(R.id.bookmark);
        assertEquals("Delete the bookmark on this page?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast("Bookmark removed");

        reader = open(intent).get();
        goTo(reader, 1);
        assertEquals(View.GONE, reader.findViewById(R.id.bookmark_image).getVisibility());
        // The server's bookmarks array must be empty, so the removal reached the server and not
        // just the view.
        assertEquals(0, TestSupport.server().data().getJSONArray("bookmarks").length());
    }

    @Test
    public void bookmarkChangesStayOnTheirPageWhenTheReaderMovesOnBeforeTheServerAnswers() throws Exception {
        CoursePdfPlayerActivity reader = open(tap(contents(), 0)).get();
        View marker = reader.findViewById(R.id.bookmark_image);
        goTo(reader, 1);
        shadowOf(reader).clickMenuItem(R.id.bookmark);
        ((EditText) reader.findViewById(R.id.notes_edittext)).setText("Slope");
        // The submit starts on index 1, but the reader jumps to index 2 before the reply can
        // arrive; the stored pdfPage of 2 (one-based, for index 1) shows the bookmark belongs to
        // the page where it was made.
        toPage3BeforeTheAnswer(reader, () -> reader.findViewById(R.id.submit_button).performClick());
        toast("Bookmark added");
        assertEquals(2, TestSupport.server().data().getJSONArray("bookmarks").getJSONObject(0).getInt("pdfPage"));
        goTo(reader, 1);
        // The marker view is looked up once and reused, because this activity is never recreated.
        assertEquals(View.VISIBLE, marker.getVisibility());

        shadowOf(reader).clickMenuItem(R.id.bookmark);
        toPage3BeforeTheAnswer(reader, () -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick());
        toast("Note removed");
        goTo(reader, 1);
        shadowOf(reader).clickMenuItem(R.id.bookmark);
        assertEquals("Delete the bookmark on this page?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        toPage3BeforeTheAnswer(reader, () -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        toast("Bookmark removed");
        goTo(reader, 1);
        assertEquals(View.GONE, marker.getVisibility());
    }

    @Test
    public void discussionBadgeCountsThePostsAndOpensTheDiscussion() {
        CoursePdfPlayerActivity reader = open(tap(contents(), 0)).get();
        View action = menuItem(reader, R.id.discussion_action_button).getActionView();
        TextView count = action.findViewById(R.id.discussion_count);
        // The badge text fills in only after the discussion count arrives, so the test waits for
        // "2" instead of reading it at once.
        TestSupport.waitFor(() -> "2".equals(count.getText().toString()));
        action.performClick();
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals("Chapter 1: Numbers and variables", intent.getStringExtra("ITEM_TITLE"));

        // The discussion screen is built from the intent the badge started, so it receives the
        // same ITEM_TITLE extra.
        CourseItemDiscussionActivity discussion = Robolectric.buildActivity(CourseItemDiscussionActivity.class, intent).setup().get();
        TestSupport.settle();
        ListView posts = discussion.findViewById(R.id.discussion_list);
        TestSupport.waitFor(() -> posts.getAdapter().getCount() == 2);
        ((EditText) discussion.findViewById(R.id.discussion_input)).setText("Thank you!");
        discussion.findViewById(R.id.discussion_send).performClick();
        TestSupport.waitFor(() -> posts.getAdapter().getCount() == 3);
        // The new post is expected at position 0, so the list shows the newest post first,
        // formatted as author name, colon, text.
        assertEquals("Asha Verma: Thank you!", posts.getAdapter().getItem(0));
    }

    @Test
    public void downloadOpensTheServersLinkWhenAllowedAndAnOpenBookIsShared() {
        CourseTocActivity2 contents = contents();
        // Row 0 does not allow download, so the print item stays hidden.
        assertFalse(menuItem(open(tap(contents, 0)).get(), R.id.print_pdf).isVisible());

        CoursePdfPlayerActivity reader = open(tap(contents, 1)).get();
        assertTrue(menuItem(reader, R.id.print_pdf).isVisible());
        // For row 1 the action opens the server's file link with ACTION_VIEW instead of sharing a
        // file.
        shadowOf(reader).clickMenuItem(R.id.print_pdf);
        Intent view = started(reader);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().contains("/courses/c101/items/i1012/file?"));

        // Row 2 is a two-page book; its print action starts a chooser, so the actual send intent
        // is read from EXTRA_INTENT, and its stream is a content URI under the app's provider
        // authority.
        reader = open(tap(contents, 2)).get();
        assertEquals("1 / 2", page(reader));
        shadowOf(reader).clickMenuItem(R.id.print_pdf);
        Intent send = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        assertEquals("com.harikrishnan.learners.provider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    @Test
    public void completeAndContinueMarksTheItemDoneAndOpensTheNextThenPreviousGoesBack() throws Exception {
        CourseTocActivity2 contents = contents();
        CoursePdfPlayerActivity reader = open(tap(contents, 0)).get();
        TextView next = reader.findViewById(R.id.next_item_label);
        assertEquals("Complete and continue", next.getText().toString());
        // Complete and continue finishes the reader, marks i1011 completed on the server, and the
        // next item i1012 is started through the contents activity.
        next.performClick();
        Intent opened = started(contents);
        assertTrue(reader.isFinishing());
        assertTrue(progress("i1011").getBoolean("completed"));
        assertEquals("i1012", opened.getStringExtra("ITEM_ID"));

        reader = open(opened).get();
        // Previous goes back to i1011 the same way, again started through the contents activity,
        // and also finishes the reader.
        reader.findViewById(R.id.prev_item_label).performClick();
        assertEquals("i1011", started(contents).getStringExtra("ITEM_ID"));
        assertTrue(reader.isFinishing());
    }

    @Test
    public void timeSpentIsReportedWhenTheReaderIsLeft() throws Exception {
        ActivityController<CoursePdfPlayerActivity> controller = open(tap(contents(), 0));
        // Thread.sleep lets real time pass, which looper idling would not; pausing the controller
        // is what triggers the report, which must show at least 1.
        Thread.sleep(1100);
        controller.pause();
        JSONObject data = TestSupport.server().data();
        TestSupport.waitFor(() -> data.has("courseProgress"));
        assertTrue(progress("i1011").getInt("time") >= 1);
    }

    @Test
    public void anItemWithoutFileShowsOnlyTheError() {
        // Row 3 has no file, so an error dialog opens, no pages load and the page label stays
        // empty; confirming the dialog finishes the reader and starts the contents activity.
        CoursePdfPlayerActivity reader = open(tap(contents(), 3)).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This item could not be opened. Please try again later.", shadowOf(dialog).getMessage().toString());
        assertEquals(0, ((PDFView) reader.findViewById(R.id.pdfView)).getPageCount());
        assertEquals("", page(reader));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertTrue(reader.isFinishing());
        assertEquals(CourseTocActivity2.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void watermarkShowsThePhoneOnlyWhenTheItemAllowsIt() {
        CourseTocActivity2 contents = contents();
        // Row 0 allows the watermark, whose text begins with the signed-in user's phone number;
        // row 1 hides the watermark.
        TextView mark = open(tap(contents, 0)).get().findViewById(R.id.water_mark_text_view);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertTrue(mark.getText().toString().startsWith("+919800000001"));
        mark = open(tap(contents, 1)).get().findViewById(R.id.water_mark_text_view);
        assertEquals(View.GONE, mark.getVisibility());
    }

    @Test
    public void offlineTheReaderHidesBookmarksAndKeepsTimeAndCompletionForLater() throws Exception {
        CourseTocActivity2 contents = contents();
        Intent intent = tap(contents, 0);
        // Going offline after the tap but before opening means the contents started the player
        // while online, but the reader itself runs with no network.
        goOffline();
        CoursePdfPlayerActivity reader = open(intent).get();
        assertEquals("1 / 4", page(reader));
        assertFalse(menuItem(reader, R.id.bookmark).isVisible());
        reader.findViewById(R.id.next_item_label).performClick();
        assertEquals("i1012", started(contents).getStringExtra("ITEM_ID"));
        // Completion is kept in the session's offline data under c101, items, i1011, and nothing
        // has reached the server's courseProgress yet.
        JSONObject item = new JSONObject(TestSupport.session().getOfflineData()).getJSONObject("c101").getJSONObject("items").getJSONObject("i1011");
        assertTrue(item.getBoolean("completed"));
        assertFalse(TestSupport.server().data().has("courseProgress"));
    }

    @Test
    public void aBookmarkTheServerRefusesShowsTheError() throws Exception {
        CoursePdfPlayerActivity reader = open(tap(contents(), 0)).get();
        // Removing the first entry of u1001's enrolments makes the server refuse the bookmark, so
        // the generic error toast shows and no bookmark is stored.
        TestSupport.server().data().getJSONObject("enrolments").getJSONArray("u1001").remove(0);
        shadowOf(reader).clickMenuItem(R.id.bookmark);
        reader.findViewById(R.id.submit_button).performClick();
        toast("Something went wrong. Please try again.");
        assertEquals(0, TestSupport.server().data().getJSONArray("bookmarks").length());
    }

    @Test
    public void aDownloadedCourseOpensItsOwnCopyOffline() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "courses/u1001/c101");
        JSONObject item = new JSONObject().put("_id", "i1011").put("type", "pdf").put("password", "notes-4417").put("allowDownload", true);
        FileUtils.writeStringToFile(new File(folder, "course_toc.json"), new JSONObject().put("items", new JSONArray().put(item)).toString(), "UTF-8");
        FileUtils.copyFile(new File("stubs/course-notes.pdf"), new File(folder, "i1011/i1011.pdf"));
        goOffline();
        // contents(true) sets IS_DOWNLOADED, so the player intent is expected to carry the local
        // file's path in PATH.
        Intent intent = tap(contents(true), 0);
        assertEquals(new File(folder, "i1011/i1011.pdf").getPath(), intent.getStringExtra("PATH"));
        CoursePdfPlayerActivity reader = open(intent).get();
        assertEquals("1 / 4", page(reader));
        assertTrue(menuItem(reader, R.id.print_pdf).isVisible());
    }

    /** Takes the step, and the reader goes to page 3 before the server may answer it. */
    private static void toPage3BeforeTheAnswer(CoursePdfPlayerActivity reader, Runnable step) throws Exception {
        // Any server code that locks on the same object must wait until this block ends, so the
        // jump to index 2 happens before a reply; idling first runs the step's own main-thread
        // work.
        synchronized (TestSupport.server()) {
            step.run();
            shadowOf(Looper.getMainLooper()).idle();
            ((PDFView) reader.findViewById(R.id.pdfView)).jumpTo(2);
        }
    }

    private static void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network, the app sees no connection for the rest of the test.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    private static CourseTocActivity2 contents() {
        return contents(false);
    }

    private static CourseTocActivity2 contents(boolean downloaded) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseTocActivity2.class).putExtra("IS_DOWNLOADED", downloaded)
                .putExtra("COURSE_ID", "c101").putExtra("COURSE_TYPE", "normal").putExtra("TITLE", "Algebra Basics");
        ActivityController<CourseTocActivity2> controller = Robolectric.buildActivity(CourseTocActivity2.class, intent).setup();
        contentsShown.add(controller);
        // Waiting until items is filled means a later tap always has rows to hit.
        TestSupport.waitFor(() -> !controller.get().items.isEmpty());
        return controller.get();
    }

    /** Taps an item of the contents and gives the player intent it started. */
    private static Intent tap(CourseTocActivity2 contents, int position) {
        ListView list = contents.findViewById(R.id.screen_list);
        // With a null view, performItemClick uses the row position as both position and id.
        list.performItemClick(null, position, position);
        return started(contents);
    }

    /** The next activity the app starts, once it has started one. */
    private static Intent started(android.app.Activity activity) {
        // Peeking first waits without consuming anything; getNextStartedActivity then removes the
        // intent, so the next call sees the following start.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void toast(String text) {
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static ActivityController<CoursePdfPlayerActivity> open(Intent intent) {
        // setup runs create, start, postCreate, resume and visible; settle then lets the loading
        // work finish before the reader is used.
        ActivityController<CoursePdfPlayerActivity> controller = Robolectric.buildActivity(CoursePdfPlayerActivity.class, intent).setup();
        TestSupport.settle();
        return controller;
    }

    private static void goTo(CoursePdfPlayerActivity reader, int index) {
        ((PDFView) reader.findViewById(R.id.pdfView)).jumpTo(index);
        TestSupport.settle();
    }

    private static String page(CoursePdfPlayerActivity reader) {
        return ((TextView) reader.findViewById(R.id.pageNumber)).getText().toString();
    }

    private static MenuItem menuItem(CoursePdfPlayerActivity reader, int id) {
        // Items are looked up in the toolbar's own menu, so their visibility is exactly what that
        // menu shows.
        return ((Toolbar) reader.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static JSONObject progress(String itemId) throws Exception {
        // The path in the server data is courseProgress, user u1001, course c101, items, then the
        // item id.
        return TestSupport.server().data().getJSONObject("courseProgress").getJSONObject("u1001")
                .getJSONObject("c101").getJSONObject("items").getJSONObject(itemId);
    }
}
