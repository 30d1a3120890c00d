/*
 * Routes SDK log lines by level to a single file writer, which init builds from the application's
 * log directory and package name. Calls to log that arrive before the writer exists are buffered
 * in pendingLogs under the Flog.class lock. They are replayed in arrival order as soon as setup
 * marks the dispatcher initialized, and later calls go straight to dispatch.
 */
package com.kwai.opensdk.allin.internal.log;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.kwai.opensdk.allin.client.LogConfig;
import com.kwai.opensdk.allin.internal.log.file.FileLogConfig;
import com.kwai.opensdk.allin.internal.log.file.FileLogWriter;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 按日志级别分发日志打印，统一管理
 */

public class LogDispatcher {

    /**
     * Volatile so the unlocked check in log sees the flag set by setupFileLogger on another
     * thread; it only ever goes from false to true.
     */
    private static volatile boolean initialized = false;
    private static FileLogWriter fileLogger;

    // 初始化完成前的日志先缓存，初始化后补写
    private static List<Object[]> pendingLogs = new ArrayList<>(2);

    /**
     * Calling init again builds another writer and replaces the one held in fileLogger.
     */
    public static void init(Application application, Context context) {
        setupFileLogger(application);
    }

    /**
     * An empty or null tag falls back to "All_", the same tag logWithDefaultTag uses.
     */
    public static void log(ILog.LogLevel level, String tag, String message) {
        if (TextUtils.isEmpty(tag)) {
            tag = "All_";
        }
        if (!initialized) {
            // Uses the same lock as flushPending, so an entry added during a flush waits until the
            // buffer is drained.
            // 持锁后再查一次：初始化已完成则直接写，不再进已补写过的缓存
            synchronized (Flog.class) {
                if (initialized) dispatch(level, tag, message);
                else pendingLogs.add(new Object[]{level, tag, message});
            }
        } else {
            dispatch(level, tag, message);
        }
    }

    private static void setupFileLogger(Context application) {
        FileLogConfig config = new FileLogConfig(DataUtil.getGameAppLogDir(application), application.getPackageName());
        // Keep period and keep size come from LogConfig when it has a config, otherwise 604800000
        // and 36 * 1024 * 1024; the max single-file size 37748736 is also 36 * 1024 * 1024.
        config.setKeepPeriod(LogConfig.getConfig() != null ? LogConfig.getConfig().getFileKeepPeriod() : 604800000L);
        config.setMaxFileSize(37748736);
        config.setLogLevel(Log.VERBOSE);
        config.setKeepSize(LogConfig.getConfig() != null ? LogConfig.getConfig().getFileKeepSzie() : 36 * 1024 * 1024);
        // Debug output is on only when the platform's loggable check for tag "All_" at DEBUG
        // passes.
        config.setDebugEnabled(Log.isLoggable("All_", Log.DEBUG));
        fileLogger = new FileLogWriter(config, application, false);
        // The flag must be set before flushing, because flushPending replays nothing while it is
        // false.
        initialized = true;
        flushPending();
    }

    public static void logWithDefaultTag(ILog.LogLevel level, String message) {
        log(level, "All_", message);
    }

    private static void dispatch(ILog.LogLevel level, String tag, String message) {

        // A null writer drops the message, but log only reaches here after the flag is set, which
        // happens after the writer is assigned.
        if (fileLogger != null) {
            switch (level) {
                case DEBUG:
                    fileLogger.debug(tag, message);
                    break;
                case ERROR:
                    fileLogger.error(tag, message);
                    break;
                case WARN:
                    fileLogger.warn(tag, message);
                    break;
                case INFO:
                    fileLogger.info(tag, message);
                    break;
                // VERSION is written at verbose level and ASSERT at info level; any other level is
                // dropped.
                case VERSION:
                    fileLogger.verbose(tag, message);
                    break;
                case ASSERT:
                    fileLogger.info(tag, message);
                    break;
                default:
                    break;
            }
        }
    }

    private static void flushPending() {
        synchronized (Flog.class) {
            if (initialized && pendingLogs != null && pendingLogs.size() > 0) {
                for (Object[] params : pendingLogs) {
                    // String.valueOf turns a buffered null message into the text "null".
                    dispatch((ILog.LogLevel) params[0], String.valueOf(params[1]), String.valueOf(params[2]));
                }
                // Cleared under the same lock, so no entry can be buffered between the replay and
                // the clear and then be wiped unwritten.
                pendingLogs.clear();
            }
        }
    }
}
