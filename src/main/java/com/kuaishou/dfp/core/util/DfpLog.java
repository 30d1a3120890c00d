/*
 * Both log methods return without writing while the setDebug flag is false, the default; errors
 * are logged as full stack traces.
 */
package com.kuaishou.dfp.core.util;

import android.util.Log;

/**
 * The SDK's log, silent unless switched on.
 */
public class DfpLog {
    private static final String TAG = "KWEGIDDFP";
    private static boolean sDebug;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void logInfo(String msg) {
        if (sDebug) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void logError(Throwable t) {
        if (sDebug) {
            Log.e(TAG, DfpUtils.toStackString(t));
        }
    }
}
