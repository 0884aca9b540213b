/*
 * Thin wrappers over android.util.Log that write a message only when isLoggable allows its tag and
 * level. Debug builds, as reported by DdtManager, log at every level.
 */
package com.garrobex.telemetry;

import android.util.Log;

public class DdtLog {

    public static void debug(String tag, String message) {
        if (isLoggable(tag, Log.DEBUG))
            Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        if (isLoggable(tag, Log.ERROR))
            Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable e) {
        if (isLoggable(tag, Log.ERROR))
            Log.e(tag, message, e);
    }

    public static void info(String tag, String message) {

        if (isLoggable(tag, Log.INFO))
            Log.i(tag, message);
    }

    public static void verbose(String tag, String message) {
        if (isLoggable(tag, Log.VERBOSE))
            Log.v(tag, message);
    }

    public static boolean isLoggable(String tag, int level) {
        // Log.isLoggable rejects tags longer than 23 characters on some platform versions, so the
        // tag is cut to at most 23, e.g. a 30-character tag keeps its first 23.
        return DdtManager.isDebugBuild() || Log.isLoggable(tag.substring(0, Math.min(
                tag.length(), 23)), level);
    }
}
