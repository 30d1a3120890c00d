/*
 * Dispatches work either to the main thread, through a static Handler on the main Looper, or to
 * background threads, through one lazily created cached thread pool held by the singleton util.
 * Every background entry point falls back to a new raw Thread when no pool is available. In that
 * case the submit variants return null instead of a Future.
 */
package com.kwai.opensdk.common.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadUtil {
    public final static ThreadUtil util = new ThreadUtil();

    /**
     * Bound to the main Looper at class load, so posted runnables run on the UI thread whatever
     * thread posts them.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    private ExecutorService executors;

    public static void executeUI(Runnable run) {
        if (handler.getLooper() == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(run);
    }

    public static void executeUIDelay(Runnable run, long delay) {
        if (handler.getLooper() == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // delay is in milliseconds, counted from the moment of posting.
        handler.postDelayed(run, delay);
    }

    public static void execute(Runnable run) {
        ExecutorService executorService = util.getExecutorService();
        if (executorService != null) {
            executorService.execute(run);
        } else {
            new Thread(run).start();
        }
    }

    public static Future<?> submit(Runnable run) {
        ExecutorService executorService = util.getExecutorService();
        if (executorService != null) {
            // The returned Future lets callers wait or cancel; callers must handle null, which
            // comes back when the thread fallback is taken.
            return executorService.submit(run);
        } else {
            new Thread(run).start();
        }

        return null;
    }

    public static Future<?> submit(Callable callable) {
        ExecutorService executorService = util.getExecutorService();
        if (executorService != null) {
            return executorService.submit(callable);
        } else {
            // The fallback thread calls the Callable and prints any exception; its result is
            // discarded.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        callable.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        return null;
    }

    private ExecutorService getExecutorService() {
        // Created on first use and reused afterwards; if creation throws, null is returned and
        // callers start a new Thread instead.
        if (executors == null) {
            try {
                executors = Executors.newCachedThreadPool();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return executors;
    }
}
