/*
 * Thin wrappers that write a message to Android's log at debug or error level.
 */
package log;

import android.util.Log;

public class LogUtils {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }
}
