/*
 * Sits in front of the JVM's default uncaught-exception handler. install puts a fresh object in as
 * the default and remembers the previous default. Each crash goes first to any extra handlers,
 * then to that remembered handler, and a repeat crash from a thread with the same name as the last
 * handled one is dropped.
 */
package com.kwai.opensdk.allin.internal.log;

import java.util.ArrayList;
import java.util.List;

public class UncaughtCrashHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler systemHandler;
    private Thread.UncaughtExceptionHandler userHandler;

    /**
     * Filled by chainPreviousHandler and notified in insertion order; one that throws stops the
     * rest and the delegate.
     */
    private List<Thread.UncaughtExceptionHandler> extraHandlers = new ArrayList<>();

    private void notifyExtraHandlers(Thread t, Throwable e) {
        if (extraHandlers.size() > 0) {
            for (Thread.UncaughtExceptionHandler extraHandler : extraHandlers) {
                extraHandler.uncaughtException(t, e);
            }
        }
    }

    public static UncaughtCrashHandler getInstance() {
        return instance;
    }

    /**
     * Replaced by install, so getInstance returns the installed object only after install has run.
     */
    private static UncaughtCrashHandler instance = new UncaughtCrashHandler();
    /**
     * Static, so the repeat check is shared by every instance; for example crashes on "main",
     * "main", "worker" handle the first and third.
     */
    private static String lastThreadName = null;

    public void install() {
        instance = new UncaughtCrashHandler();
        // The capture must run before the default is replaced, or it would capture this object as
        // its own delegate.
        instance.captureHandler(Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(instance);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // 同一线程连续的异常只处理一次
        if (lastThreadName == null || !lastThreadName.equals(t.getName())) {
            lastThreadName = t.getName();
        } else {
            return;
        }

        notifyExtraHandlers(t, e);

        // Delegates to the handler that was the default at install time, if there was one.
        if (systemHandler != null) {
            systemHandler.uncaughtException(t, e);
        } else if (userHandler != null) {
            userHandler.uncaughtException(t, e);
        }
    }

    private void captureHandler(Thread.UncaughtExceptionHandler currentHandler) {
        systemHandler = currentHandler;
        if (currentHandler == null) {
            return;
        }

        String name = systemHandler.getClass().getName();
        // Both branches keep the captured handler as the delegate; the class-name check only
        // changes which log line is written.
        if ("com.android.internal.os.RuntimeInit$UncaughtHandler".equals(name)) {
            Flog.i("Crash", "system Java handler: " + systemHandler.toString());
            systemHandler = currentHandler;
            userHandler = currentHandler;
        } else {
            Flog.i("Crash", "user Java handler: " + systemHandler.toString());
            userHandler = currentHandler;
        }
    }

    public void chainPreviousHandler() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler goes into this object's list but the default is set to instance, so call
        // this on getInstance() for the chained handler to be notified.
        if (handler != this) {
            extraHandlers.add(handler);
        }
        Thread.setDefaultUncaughtExceptionHandler(instance);
    }
}
