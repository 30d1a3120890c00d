/*
 * Sends every SDK log call through the private log method. That method always passes the entry to
 * LogDispatcher and also echoes it to logcat when Constant.DEBUG is set. The helper methods only
 * choose a level and a tag and build the message text. init sets up file logging through
 * LogDispatcher, and initCrash installs the uncaught crash handler.
 */
package com.kwai.opensdk.allin.internal.log;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.kwai.opensdk.allin.internal.utils.Constant;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * SDK 日志入口：经 LogDispatcher 写入文件日志，调试时同时输出到 logcat
 */
public class Flog {

    public static void v(String tag, String msg) {
        // VERSION is the verbose level; in debug builds it maps to Log.v.
        log(ILog.LogLevel.VERSION, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(ILog.LogLevel.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(ILog.LogLevel.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(ILog.LogLevel.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(ILog.LogLevel.ERROR, tag, msg);
    }

    public static void logException(Throwable throwable) {
        // The whole stack trace becomes a single ERROR message under the tag "exception".
        log(ILog.LogLevel.ERROR, "exception", Log.getStackTraceString(throwable));
    }

    public static void logCustom(String action, Map<String, String> params) {
        // The map is appended with its toString, so action "open" with {a=1} logs "open {a=1}"; a
        // null map logs just the action.
        log(ILog.LogLevel.INFO, "custom", action + (params != null ? " " + params : ""));
    }

    public static void logPay(String action, Map<String, String> params) {
        log(ILog.LogLevel.INFO, "pay", action + (params != null ? " " + params : ""));
    }

    public static void onLogin() {
        log(ILog.LogLevel.INFO, "login", "login success");
    }

    /**
     * 把标识类信息以 Base64 形式写入日志（不写明文），返回编码结果
     */
    public static String encode(String text) {
        // A null input logs and returns an empty string. NO_WRAP keeps the result on one line, so
        // "ab" becomes "YWI=".
        String encoded = text == null ? "" : Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        log(ILog.LogLevel.INFO, "encode", encoded);
        return encoded;
    }

    /**
     * 建立文件日志，并补写之前缓存的日志
     */
    public static void init(Application application, Context context) {
        LogDispatcher.init(application, context);
    }

    public static void initLog(Application application, String channel) {
        log(ILog.LogLevel.INFO, "init", "package:" + application.getPackageName() + " channel:" + channel
                + " sdk:" + Constant.VERSION + " model:" + Build.MODEL + " os:" + Build.VERSION.RELEASE);
    }

    public static void initCrash(Application application) {
        UncaughtCrashHandler.getInstance().install();
    }

    private static void log(ILog.LogLevel level, String tag, String msg) {
        // String.valueOf turns a null message into "null", so the dispatcher never receives null.
        String message = String.valueOf(msg);
        LogDispatcher.log(level, tag, message);
        if (Constant.DEBUG) {
            // The "All_" fallback applies only to logcat; LogDispatcher gets the tag unchanged,
            // even when it is null.
            String logTag = tag == null ? "All_" : tag;
            switch (level) {
                case VERSION:
                    Log.v(logTag, message);
                    break;
                case DEBUG:
                    Log.d(logTag, message);
                    break;
                case INFO:
                    Log.i(logTag, message);
                    break;
                case WARN:
                    Log.w(logTag, message);
                    break;
                // The default branch covers both ERROR and ASSERT, so each goes to Log.e.
                default:
                    Log.e(logTag, message);
                    break;
            }
        }
    }
}
