/*
 * Runs work either on a lazily created cached thread pool or on the Android main thread. The
 * background helpers share one pool held by the static singleton and fall back to a new Thread
 * whenever that pool is null. The UI helpers share one static Handler bound to the main looper:
 * they either run inline when already on the main thread or post to that Handler.
 */
package com.kwai.opensdk.allin.internal.server;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadUtil {

    public static final ThreadUtil util = new ThreadUtil();
    private static Handler handler = new Handler(Looper.getMainLooper());
    private ExecutorService executors;

    /**
     * Fire-and-forget: with no pool the runnable still runs, but on its own unmanaged thread.
     */
    public static void execute(Runnable runnable) {
        ExecutorService executorService = util.getExecutorService();
        if (executorService != null) {
            executorService.execute(runnable);
        } else {
            new Thread(runnable).start();
        }
    }

    /**
     * Called from the main thread, the runnable runs synchronously before this returns, so callers
     * must not rely on it being deferred.
     */
    public static void executeUI(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();

        } else {
            if (handler.getLooper() == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.post(runnable);
        }
    }

    /**
     * Always posts, even from the main thread, so the runnable runs no sooner than delay
     * milliseconds later.
     */
    public static void executeUIDelay(Runnable runnable, long delay) {
        if (handler.getLooper() == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.postDelayed(runnable, delay);
    }

    /**
     * Creates the pool on first use. If creation throws, the field stays null and every caller
     * takes its new Thread fallback.
     */
    private ExecutorService getExecutorService() {
        if (executors == null) {
            try {
                executors = Executors.newCachedThreadPool();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return executors;
    }

    public static Future<?> submit(Runnable runnable) {
        ExecutorService executorService = util.getExecutorService();
        if (executorService != null) {
            return executorService.submit(runnable);
        } else {
            new Thread(runnable).start();
            // Callers get null instead of a Future when the pool is missing, so they cannot cancel
            // or await the task.
            return null;
        }
    }

    public static Future<?> submit(Callable callable) {
        ExecutorService executorService = util.getExecutorService();
        if (executorService != null) {
            return executorService.submit(callable);
        } else {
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
            return null;
        }
    }
}
