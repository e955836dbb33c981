/*
 * Sends every message to Android's debug-level log under the given tag.
 */
package common;

import android.util.Log;

/** Debug messages, written to the log. */
public class DebugLog {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
