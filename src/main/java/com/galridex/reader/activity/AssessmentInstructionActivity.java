/*
 * Shows the TITLE extra and the ASSESSMENT_INSTRUCTION HTML, prefixed with the
 * default-instructions label when SHOW_DEFAULT_INSTRUCTIONS is set. The start button passes the
 * intent's extras straight through to ContentDownloadTask, which loads the assessment and opens
 * the player.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.harikrishnan.learners.R;

import utils.ContentDownloadTask;

/**
 * A course assessment's title and instructions with a start button, which loads the assessment
 * into the session and opens the player. Started by the course contents and by a re-attempt.
 */
public class AssessmentInstructionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_instruction);
        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        Intent intent = getIntent();
        String title = intent.getStringExtra("TITLE");
        String instruction = intent.getStringExtra("ASSESSMENT_INSTRUCTION");
        if (intent.getBooleanExtra("SHOW_DEFAULT_INSTRUCTIONS", false)) {
            // The default label comes first, then the assessment's own text; a null instruction
            // adds nothing after the label.
            instruction = appLevel.getLabel(R.string.default_assessment_instructions, "default_assessment_instructions") + (instruction == null ? "" : instruction);
        }
        ((TextView) findViewById(R.id.assessment_title)).setText(title);
        ((WebView) findViewById(R.id.instruction_webview)).loadDataWithBaseURL(null, instruction == null ? "" : instruction, "text/html", "UTF-8", null);
        Button start = findViewById(R.id.start_button);
        start.setText(appLevel.getLabel(R.string.start, "start"));
        // Extras that are absent fall back to their defaults: BOOKMARK_SUPPORT true, every other
        // flag false and strings null. The eleventh argument is always false here.
        start.setOnClickListener(v -> new ContentDownloadTask(this, title, intent.getStringExtra("ITEM_ID"), intent.getStringExtra("COURSE_ID"),
                intent.getStringExtra("COURSE_TYPE"), intent.getBooleanExtra("SOLUTION_MODE", false), intent.getBooleanExtra("BOOKMARK_SUPPORT", true),
                intent.getBooleanExtra("IS_DOWNLOADED", false), intent.getBooleanExtra("IS_CONTROLLED_FLOW", false), intent.getStringExtra("INDEX"),
                false, intent.getBooleanExtra("IS_COMPLETED", false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
    }
}
