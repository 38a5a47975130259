/*
 * Wraps android.util.Log under one fixed tag, prefixing each message with a bracketed sub-tag and
 * filtering every call through isLoggable. Until initFromSettings runs with a Context,
 * debugEnabled stays false and logLevel alone decides what is logged.
 */
package net;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

/**
 * Logs at every level when the system setting "mlog_print" is 1,
 * otherwise only at logLevel and above.
 */

public abstract class MLog {
    private static final String TAG = "MLog";

    /**
     * Android priorities rise DEBUG 3, WARN 5, ERROR 6, so this default lets all three methods
     * log; setting Log.WARN drops debug output.
     */
    public static int logLevel = Log.DEBUG;
    public static boolean debugEnabled = false;

    public static void initFromSettings(Context context) {
        int flag = Settings.System.getInt(context.getContentResolver(), "mlog_print", 0);
        debugEnabled = (flag == 1);
        // Runs after debugEnabled is updated, so these lines are filtered by the new flag.
        debug(TAG, "MLog.isLoggable: " + debugEnabled);
        debug(TAG, "MLog.logLevel: " + logLevel);
    }

    public static boolean isLoggable(int level) {
        if (debugEnabled) return true;
        return level >= logLevel;
    }

    public static void debug(String subTag, String msg) {
        if (isLoggable(Log.DEBUG)) {
            // E.g. subTag "doHttpGet" and msg "x" log "[doHttpGet]: x" under the tag MLog.
            Log.d(TAG, String.format("[%s]: %s", subTag, msg));
        }
    }

    public static void warn(String subTag, String msg) {
        if (isLoggable(Log.WARN)) {
            Log.w(TAG, String.format("[%s]: %s", subTag, msg));
        }
    }

    public static void error(String subTag, String msg) {
        if (isLoggable(Log.ERROR)) {
            Log.e(TAG, String.format("[%s]: %s", subTag, msg));
        }
    }

    public static void error(String subTag, String msg, Throwable t) {
        if (isLoggable(Log.ERROR)) {
            Log.e(TAG, String.format("[%s]: %s", subTag, msg), t);
        }
    }
}
