/*
 * Hands out update answers. requestUpdateInfo wraps the currently published UpdateInfo, and each
 * listener receives it on the main thread. startUpdateFlow either throws, or opens the store page
 * for this app's package and reports back to the activity under requestCode.
 */
package update;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the app store's in-app update service, which is not here. It answers "no update"
 * until a test's own call to {@link #publish(UpdateInfo)} sets what the store offers.
 */
public class UpdateManager {

    /**
     * Static, so one publish applies to every manager in the process; it starts with no update and
     * no allowed types.
     */
    private static UpdateInfo published = new UpdateInfo(UpdateInfo.UPDATE_NOT_AVAILABLE);

    /** What the store offers from now on (tests only). */
    public static void publish(UpdateInfo info) {
        published = info;
    }

    public UpdateRequest requestUpdateInfo() {
        // Captures the published info now; a later publish does not change this request.
        return new UpdateRequest(published);
    }

    /** Starts the store's update screen for an update of an allowed type. */
    public void startUpdateFlow(UpdateInfo info, int type, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (info.getAvailability() != UpdateInfo.UPDATE_AVAILABLE || !info.isTypeAllowed(type)) {
            throw new IntentSender.SendIntentException("no update of type " + type);
        }
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())), requestCode);
    }

    public interface SuccessListener {
        void onSuccess(UpdateInfo info);
    }

    /** The pending answer; listeners get it on the main thread, as the store's callbacks come. */
    public static class UpdateRequest {
        private final UpdateInfo info;

        UpdateRequest(UpdateInfo info) {
            this.info = info;
        }

        public UpdateRequest addSuccessListener(SuccessListener listener) {
            // Posted rather than called inline, so the listener always runs after
            // addSuccessListener returns, even on the main thread; each added listener gets its
            // own post.
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(info));
            return this;
        }
    }
}
