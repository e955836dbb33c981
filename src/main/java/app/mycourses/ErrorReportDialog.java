/*
 * Collects an error description and hands it to the owner through ErrorReportListener. It does not
 * send anything itself. Send checks the trimmed text, then disables itself, shows progress and
 * calls the listener. The owner must call hideProgress when sending ends so the form can be used
 * again. setListener must be called before Send is tapped, or the tap does no more than check the
 * text.
 */
package app.mycourses;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.harikrishnan.learners.R;

/** Asks for a description of an error in the current question and hands it to the listener to send. */
public class ErrorReportDialog extends DialogFragment {

    public interface ErrorReportListener {
        void onErrorReportSubmit(String description);
    }

    private ErrorReportListener listener;
    private ProgressBar progressBar;
    private Button sendButton;

    public void setListener(ErrorReportListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.error_report_dialog, container, false);
        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        ((TextView) view.findViewById(R.id.error_report_title)).setText(appLevel.getLabel(R.string.report_error, "report_error"));
        EditText description = view.findViewById(R.id.error_description);
        description.setHint(appLevel.getLabel(R.string.error_description_hint, "error_description_hint"));
        progressBar = view.findViewById(R.id.error_report_progress);
        sendButton = view.findViewById(R.id.send_error_report);
        sendButton.setText(appLevel.getLabel(R.string.send, "send"));
        sendButton.setOnClickListener(v -> {
            // Trimming makes text that is only whitespace count as empty.
            String text = description.getText().toString().trim();
            if (text.isEmpty()) {
                // The hint label doubles as the error shown on the empty field.
                description.setError(appLevel.getLabel(R.string.error_description_hint, "error_description_hint"));
            } else if (listener != null) {
                // Send is disabled before the listener runs, so a second tap cannot submit the
                // same report twice while the first is pending.
                sendButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                listener.onErrorReportSubmit(text);
            }
        });
        return view;
    }

    public void hideProgress() {
        // Before onCreateView has run the views are null, so an early call does nothing.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            sendButton.setEnabled(true);
        }
    }
}
