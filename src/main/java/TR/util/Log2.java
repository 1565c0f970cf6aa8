/*
 * Thin wrappers over android.util.Log that all use one tag, except error(tag, message), which logs
 * under the caller's tag.
 */
package TR.util;

import android.util.Log;

/**
 * The SDK's log, under the tag "TR".
 */
public final class Log2 {
    private static final String TAG = "TR";

    private Log2() {
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    /**
     * Logs the throwable's stack trace along with the message.
     */
    public static void debug(String message, Throwable throwable) {
        Log.d(TAG, message, throwable);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
