/*
 * Takes a library assessment from the My Assessments tab through to its score, using helpers
 * statically imported from AssessmentTestSupport to sign in, start, answer, open and close. The
 * tab fragment is hosted in a bare FragmentActivity; its single row opens the detail screen, the
 * player is started from there, and the analytics screen opened from the result intent shows the
 * marks. A second test builds the analytics intent by hand to check what is shown when there is no
 * instant report.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.activity.AssessmentTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.harikrishnan.learners.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import fragments.MyEbooksFragment;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class LibraryAssessmentTest {

    @Before
    public void setUp() throws Exception {
        signIn();
        // submittedAssessmentId is static, so it is cleared before each test to stop a value set
        // by an earlier test from carrying over.
        AssessmentDetailActivity.submittedAssessmentId = null;
    }

    @After
    public void tearDown() {
        closeAll();
    }

    @Test
    public void libraryAssessmentIsTakenThroughToItsResult() {
        Bundle tab = new Bundle();
        tab.putString("TAB_TITLE", "My Assessments");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The fragment gets the tab bundle as its arguments, and TAB_TITLE selects the assessments
        // list.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, MyEbooksFragment.class, tab).commitNow();
        TestSupport.settle();
        ListView list = host.findViewById(R.id.list_items);
        assertEquals(1, list.getCount());
        list.performItemClick(list, 0, 0);
        Intent item = shadowOf(host).getNextStartedActivity();
        ActivityController<AssessmentDetailActivity> controller = Robolectric.buildActivity(AssessmentDetailActivity.class, item).setup();
        AssessmentDetailActivity detail = controller.get();
        TestSupport.settle();
        assertTrue(shadowOf((WebView) detail.findViewById(R.id.instruction_webview)).getLastLoadDataWithBaseURL().data.contains("Three questions on equations"));
        AssessmentPlayerActivity2 player = startFrom(detail, true);
        // Three option-index arrays are passed, the last one empty; the score expected from these
        // answers is 6.00/9.00.
        answerAndSubmit(player, new int[]{1}, new int[]{0, 2}, new int[]{});
        Intent result = started(player);
        assertTrue(result.getBooleanExtra("INSTANT_REPORT", false));
        AssessmentAnalyticsActivity analytics = open(AssessmentAnalyticsActivity.class, result);
        assertEquals("6.00/9.00", ((TextView) analytics.findViewById(R.id.marks_obtained)).getText().toString());
        // Pausing and resuming the detail screen makes it show Submitted, hide the start button
        // and show the result button.
        controller.pause().resume();
        assertEquals("Submitted", ((TextView) detail.findViewById(R.id.assessment_status)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.start_button).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.result_button).getVisibility());
    }

    @Test
    public void withoutInstantReportTheMessageIsShown() {
        // When built directly with INSTANT_REPORT false, the screen shows POST_SUBMIT_MESSAGE and
        // hides the result container.
        AssessmentAnalyticsActivity analytics = open(AssessmentAnalyticsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AssessmentAnalyticsActivity.class).putExtra("ASSESSMENT_id", "a301")
                        .putExtra("INSTANT_REPORT", false).putExtra("POST_SUBMIT_MESSAGE", "Results are out on Monday."));
        assertEquals("Results are out on Monday.", ((TextView) analytics.findViewById(R.id.result_message)).getText().toString());
        assertEquals(View.GONE, analytics.findViewById(R.id.result_container).getVisibility());
    }
}
