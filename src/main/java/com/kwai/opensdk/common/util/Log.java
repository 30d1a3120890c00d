/*
 * Sends v, d, w and e calls to the installed ILog when one is set, and to android.util.Log
 * otherwise. The sink is a static field read on each call, so setLog affects later calls only, and
 * setLog(null) goes back to android.util.Log.
 */
package com.kwai.opensdk.common.util;

/**
 * Static log front of the open SDK. Messages go to the ILog given to KwaiAPIFactory.init, or to
 * android.util.Log before that.
 */
public class Log {
    private static ILog sLog;

    public static void setLog(ILog log) {
        sLog = log;
    }

    public static void v(String tag, String msg) {
        if (sLog != null) {
            // String.valueOf turns a null message into the text "null", which android.util.Log
            // would reject with a NullPointerException.
            sLog.v(tag, String.valueOf(msg));
        } else {
            android.util.Log.v(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (sLog != null) {
            sLog.d(tag, String.valueOf(msg));
        } else {
            android.util.Log.d(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (sLog != null) {
            sLog.w(tag, String.valueOf(msg));
        } else {
            android.util.Log.w(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (sLog != null) {
            sLog.e(tag, String.valueOf(msg));
        } else {
            android.util.Log.e(tag, String.valueOf(msg));
        }
    }
}
