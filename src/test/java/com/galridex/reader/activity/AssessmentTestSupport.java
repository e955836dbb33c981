/*
 * Shared steps for Robolectric tests of the assessment flow. signIn resets the stub server and
 * logs in. open builds an activity from an intent, runs it to the resumed state and records its
 * controller, and closeAll later tears down every recorded screen, so a test that uses open should
 * call closeAll afterwards. startFrom, started and startAttempt chain the screens: a click on one
 * screen yields an intent, which open turns into the next screen. The page and option lookups find
 * the question fragment whose POSITION argument matches the ViewPager's current item, and
 * answerAndSubmit drives those pages through to the submit dialog.
 */
package com.galridex.reader.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.harikrishnan.learners.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import player.QuestionPagerAdapter;
import testsupport.TestSupport;

/** Steps the assessment tests share: a fresh server and sign-in, opening screens, reading the player's pages. */
class AssessmentTestSupport {

    /**
     * The reset comes first so the login and everything after it run against the server's starting
     * data, not data changed by an earlier test.
     */
    static void signIn() throws Exception {
        TestSupport.server().reset();
        TestSupport.login("asha@example.com", "asha1234");
    }

    /** The stub server's live data. */
    static JSONObject data() {
        // Wrapping the checked exception in an AssertionError lets lambdas and non-throwing test
        // methods read the data, and any failure still fails the test.
        try {
            return TestSupport.server().data();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * This list is static, so it outlives a single test; entries pile up until closeAll empties
     * it.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // This fails fast when the intent targets a different activity than the caller expects. An
        // intent without a component throws a NullPointerException here instead.
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        // Settling after setup runs the queued main-looper work, such as server replies, before
        // the test reads any views.
        TestSupport.settle();
        return controller.get();
    }

    /** Destroys the screens a test opened, so that no player's timers outlive it. */
    static void closeAll() {
        for (ActivityController<?> controller : opened) {
            // Each screen goes through pause, stop and destroy in that order, following the normal
            // lifecycle order.
            controller.pause().stop().destroy();
        }
        // Clearing the list keeps the next closeAll from handling the same controllers a second
        // time.
        opened.clear();
        TestSupport.settle();
    }

    /** The intent the course contents put to open an assessment item. */
    static Intent courseItem(String assessmentId, String courseType) {
        // INDEX is put as the string "2", not as an int. courseType is "online" or "sdcard" in the
        // report tests. The flags always describe an uncompleted, controlled-flow item that is not
        // in solution mode.
        return new Intent(RuntimeEnvironment.getApplication(), AssessmentInstructionActivity.class)
                .putExtra("TITLE", "Motion: chapter test").putExtra("ITEM_ID", assessmentId).putExtra("COURSE_ID", "c102")
                .putExtra("COURSE_TYPE", courseType).putExtra("IS_DOWNLOADED", false).putExtra("SOLUTION_MODE", false)
                .putExtra("IS_COMPLETED", false).putExtra("IS_CONTROLLED_FLOW", true).putExtra("INDEX", "2")
                .putExtra("ASSESSMENT_INSTRUCTION", "<p>Answer all questions.</p>").putExtra("SHOW_DEFAULT_INSTRUCTIONS", true)
                .putExtra("BOOKMARK_SUPPORT", true);
    }

    /** Presses start on the screen, opens the player it starts and, when asked, starts the attempt in the instructions dialog. */
    static AssessmentPlayerActivity2 startFrom(Activity entry, boolean pressStart) {
        entry.findViewById(R.id.start_button).performClick();
        // started waits until the click has actually started an activity, and open then checks
        // that the intent targets the player.
        AssessmentPlayerActivity2 player = open(AssessmentPlayerActivity2.class, started(entry));
        if (pressStart) {
            startAttempt(player);
        }
        return player;
    }

    /**
     * This returns the first DialogFragment in the support manager's list of fragments and fails
     * the test when there is none. Nested child fragments are not searched.
     */
    static DialogFragment dialogFragment(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                return (DialogFragment) fragment;
            }
        }
        throw new AssertionError("no dialog");
    }

    /** Presses Start in the player's instructions. */
    static void startAttempt(AssessmentPlayerActivity2 player) {
        ((AlertDialog) dialogFragment(player).requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the click's effects, such as the dialog closing and the attempt starting,
        // run before the caller checks anything.
        TestSupport.settle();
    }

    /** The view of the question page the player shows. */
    static View page(AssessmentPlayerActivity2 player) {
        // The pager can keep more than one QuestionFragment alive at once. Matching the POSITION
        // argument to the current item picks the shown page, and the null-view check skips
        // fragments whose views have been torn down.
        int current = ((androidx.viewpager.widget.ViewPager) player.findViewById(R.id.questionViewPager)).getCurrentItem();
        for (Fragment fragment : player.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof QuestionPagerAdapter.QuestionFragment && fragment.requireArguments().getInt("POSITION") == current
                    && fragment.getView() != null) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + current);
    }

    static CompoundButton option(AssessmentPlayerActivity2 player, int index) {
        // index counts the RadioGroup's children. A child that is not a CompoundButton raises a
        // ClassCastException.
        return (CompoundButton) ((RadioGroup) page(player).findViewById(R.id.options_group)).getChildAt(index);
    }

    /** Waits (running the main looper) until the condition holds. */
    static void await(BooleanSupplier condition) {
        TestSupport.waitFor(condition);
    }

    /** The next activity the screen starts, once it has started one. */
    static Intent started(Activity activity) {
        // peek does not consume the intent, so the wait can poll it; the get on the next line
        // consumes it, so a later call returns the following start.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        TestSupport.settle();
    }

    /** Picks the options given for each page in turn (none: skipped), then submits from the last page. */
    static void answerAndSubmit(AssessmentPlayerActivity2 player, int[]... choices) {
        // For example, choices {1}, {0,1}, {0}, {} clicks option 1 and then next, options 0 and 1
        // and then next, option 0 and then next, and nothing on the last page before submitting.
        // No next click follows the last page.
        for (int page = 0; page < choices.length; page++) {
            for (int choice : choices[page]) {
                option(player, choice).performClick();
            }
            if (page < choices.length - 1) {
                click(player, R.id.next_button);
            }
        }
        click(player, R.id.submit_button_main);
        // This confirms inside the most recent dialog without settling. Callers reach the
        // resulting screen through started, which runs the looper until it starts.
        ShadowDialog.getLatestDialog().findViewById(R.id.submit_test).performClick();
    }
}
