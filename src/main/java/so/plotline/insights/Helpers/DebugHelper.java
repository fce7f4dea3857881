/*
 * Writes to Logcat under the tag "insights": debug messages, and errors with their stack trace,
 * where a null message is shown as "null".
 */
package so.plotline.insights.Helpers;

import android.util.Log;

public class DebugHelper {
    private static final String TAG = "insights";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void printStackTrace(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
