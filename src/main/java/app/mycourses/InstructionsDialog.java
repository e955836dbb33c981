/*
 * Shows an assessment's instruction HTML in a WebView inside a dialog that cannot be cancelled.
 * The HTML comes from "ASSESSMENT_INSTRUCTION", with a timer paragraph appended when "is_timer" is
 * true. Start records in preferences that the assessment has started. It then starts the static
 * countDownTimer of AssessmentPlayerActivity2 if one exists.
 */
package app.mycourses;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.harikrishnan.learners.R;

import utils.AppPreferences;

/**
 * The instructions shown when the player opens on an assessment not yet started. Start marks it
 * started and starts the player's countdown.
 */
public class InstructionsDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back and outside taps do not close the dialog, so Start is the only way out.
        setCancelable(false);
        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        Bundle args = requireArguments();
        // A missing instruction becomes an empty string, leaving only the timer paragraph or a
        // blank page.
        String html = args.getString("ASSESSMENT_INSTRUCTION", "");
        if (args.getBoolean("is_timer")) {
            html += "<p>" + appLevel.getLabel(R.string.timer_instruction, "timer_instruction") + "</p>";
        }
        View view = requireActivity().getLayoutInflater().inflate(R.layout.webview_dialog_fragment, null);
        ((WebView) view.findViewById(R.id.dialog_webview)).loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        return new AlertDialog.Builder(requireContext())
                .setView(view)
                .setPositiveButton(appLevel.getLabel(R.string.start, "start"), (dialog, which) -> {
                    AppPreferences.getInstance(requireContext()).setAssessmentStarted(true);
                    // When no timer exists, only the started flag is saved.
                    if (AssessmentPlayerActivity2.countDownTimer != null) {
                        AssessmentPlayerActivity2.countDownTimer.start();
                    }
                })
                .create();
    }
}
