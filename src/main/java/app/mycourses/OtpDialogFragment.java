/*
 * Collects a one-time code and leaves every decision to the OtpListener. Verify passes the trimmed
 * code on, and Resend asks the listener to send a new one. The host calls onOtpResent after each
 * send to restart the 30-second lock on Resend. setMessage may be called before the view exists,
 * since the message is kept and applied in onCreateView. onDestroyView nulls the view fields, so
 * later calls to the public methods change no views.
 */
package app.mycourses;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.harikrishnan.learners.R;

/**
 * Asks for the code sent to the user's phone. It checks nothing itself: the entered code goes to
 * the listener, which compares it. A new code may be asked for once the resend wait is over.
 */
public class OtpDialogFragment extends DialogFragment {
    /**
     * This is the wait in milliseconds, 30 seconds, before Resend is enabled again.
     */
    private static final long RESEND_WAIT_MILLIS = 30000;

    /** What the screen does with the dialog's answers. */
    public interface OtpListener {
        void onOtpEntered(String otp);

        void onOtpResend();
    }

    private OtpListener listener;
    /**
     * Holding the text here lets setMessage run before the view exists.
     */
    private String message = "";
    private TextView messageView;
    private Button resendButton;
    private CountDownTimer resendTimer;

    public void setOtpListener(OtpListener listener) {
        this.listener = listener;
    }

    public void setMessage(String message) {
        this.message = message;
        if (messageView != null) messageView.setText(message);
    }

    /** A new code was sent: the wait before another resend starts again. */
    public void onOtpResent() {
        // Without a view there is no button to lock, so the call does nothing.
        if (resendButton == null) return;
        // The running timer is cancelled so two timers never write to the same button.
        if (resendTimer != null) resendTimer.cancel();
        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        resendButton.setEnabled(false);
        resendTimer = new CountDownTimer(RESEND_WAIT_MILLIS, 1000) {
            @Override
            public void onTick(long millisLeft) {
                // The remaining time rounds up to whole seconds, so the countdown never shows 0
                // while still locked. For example, 29,400 ms shows 30 and 400 ms shows 1.
                resendButton.setText(appLevel.getFormattedLabel(R.string.resend_otp_in, "resend_otp_in", (millisLeft + 999) / 1000));
            }

            @Override
            public void onFinish() {
                resendButton.setText(appLevel.getLabel(R.string.resend_otp, "resend_otp"));
                resendButton.setEnabled(true);
            }
        }.start();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_otp, container, false);
        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        messageView = view.findViewById(R.id.otp_message);
        messageView.setText(message);
        EditText otpEdit = view.findViewById(R.id.otp_input);
        otpEdit.setHint(appLevel.getLabel(R.string.enter_otp, "enter_otp"));
        Button verifyButton = view.findViewById(R.id.otp_verify);
        verifyButton.setText(appLevel.getLabel(R.string.verify, "verify"));
        // The listener is used without a null check, so setOtpListener must be called before
        // Verify or Resend is tapped.
        verifyButton.setOnClickListener(v -> listener.onOtpEntered(otpEdit.getText().toString().trim()));
        resendButton = view.findViewById(R.id.otp_resend);
        resendButton.setOnClickListener(v -> listener.onOtpResend());
        // The first wait starts as soon as the view is built, so Resend stays locked for the first
        // 30 seconds.
        onOtpResent();
        return view;
    }

    @Override
    public void onDestroyView() {
        // The timer is cancelled before the button is nulled, so no tick or finish reaches a
        // dropped view.
        if (resendTimer != null) resendTimer.cancel();
        messageView = null;
        resendButton = null;
        super.onDestroyView();
    }
}
