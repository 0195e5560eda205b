/*
 * Static wrappers over android.util.Log under the caller's tag; one process-wide volatile switch
 * gates only the debug level.
 */
package util;

import android.util.Log;

/**
 * Android log facade of the DN SDK code. Debug
 * output follows the SDK debug switch; info, warn and error are always written.
 */
public class Logger {
    /**
     * On until setDebug(false) is called, so debug lines are written by default.
     */
    private static volatile boolean debugEnabled = true;

    public static void setDebug(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void debug(String tag, String msg) {
        if (debugEnabled) Log.d(tag, msg);
    }

    public static void log(String tag, String msg) {
        // log is an alias of debug and obeys the same switch.
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        // String.valueOf turns a null message into "null"; this is done only for the error level.
        Log.e(tag, String.valueOf(msg));
    }
}
