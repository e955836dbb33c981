package app.mycourses;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.annotation.NonNull;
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

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setCancelable(false);
        View view = inflater.inflate(R.layout.webview_dialog_fragment, container, false);
        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        Bundle args = requireArguments();
        String html = args.getString("ASSESSMENT_INSTRUCTION", "");
        if (args.getBoolean("is_timer")) {
            html += "<p>" + appLevel.getLabel(R.string.timer_instruction, "timer_instruction") + "</p>";
        }
        ((WebView) view.findViewById(R.id.dialog_webview)).loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        Button start = view.findViewById(R.id.dialog_button);
        start.setText(appLevel.getLabel(R.string.start, "start"));
        start.setOnClickListener(v -> {
            AppPreferences.getInstance(requireContext()).setAssessmentStarted(true);
            if (AssessmentPlayerActivity2.countDownTimer != null) {
                AssessmentPlayerActivity2.countDownTimer.start();
            }
            dismiss();
        });
        return view;
    }
}
