/*
 * Each public static event method wraps one Task hook in an Event and passes it to dispatch, which
 * queues a Runnable on a single daemon thread that walks the list from getTasks. The list is built
 * lazily under the class lock as a CopyOnWriteArrayList, so registerTask may add tasks while a
 * dispatch iterates. onForeground and onBackground share a main-thread Handler timer for the
 * delayed hook. Permission results and connectivity broadcasts reach the tasks through a lifecycle
 * listener and a receiver set up here. Main-process-only hooks are filtered by isMainProcess,
 * which counts a missing context as the main process.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListenerImpl;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.task.ABConfigManager;
import com.kwai.opensdk.allin.internal.task.ActionTask;
import com.kwai.opensdk.allin.internal.task.AntiAddictionTask;
import com.kwai.opensdk.allin.internal.task.CdnDownloadTask;
import com.kwai.opensdk.allin.internal.task.ChannelCheckTask;
import com.kwai.opensdk.allin.internal.task.ConfigTask;
import com.kwai.opensdk.allin.internal.task.DeviceReportTask;
import com.kwai.opensdk.allin.internal.task.IdentifierCollectionTask;
import com.kwai.opensdk.allin.internal.task.KwaiShareVideoDownloadTask;
import com.kwai.opensdk.allin.internal.task.SdkReportTask;
import com.kwai.opensdk.allin.internal.task.SecurityInitTask;
import com.kwai.opensdk.allin.internal.task.UpdateInfoTask;
import com.kwai.opensdk.allin.internal.task.UserFeedBackStatusTask;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Hands the SDK's events (app start, init, login, logout, config sync, foreground, background,
 * foreground for 20 s, network connected, permission results) to the background tasks. Every
 * event runs on one background worker, in the order the events came, task by task in list order
 * (several tasks make blocking HTTP calls); a failing task does not stop the others.
 */
public class TaskDespatchManager {
    private static final String TAG = "TaskDespatch";
    /**
     * The quiet time after onForeground before the delayed hook runs: 20 × 1000 = 20000 ms.
     */
    private static final long FOREGROUND_DELAY_MS = 20 * 1000L;

    /**
     * With one thread, events and tasks never run in parallel, and a slow task holds back every
     * later task and event.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "allin_task");
            // A daemon thread does not keep the JVM running.
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * A main-looper Handler that holds the single pending foregroundDelay; onForeground and
     * onBackground remove it here.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static List<Task> tasks;
    /**
     * Kept so that a later registration can unregister the earlier receiver.
     */
    private static BroadcastReceiver networkReceiver;
    private static final Runnable foregroundDelay = new Runnable() {
        @Override
        public void run() {
            // The process is checked when the delay fires, not when it was posted.
            if (isMainProcess()) {
                dispatch("onForegroundDelay20Second", new Event() {
                    @Override
                    public void on(Task task) {
                        task.onForegroundDelay20SecondMainProcess();
                    }
                });
            }
        }
    };
    /**
     * Hands each permission result to every task on the worker thread; the activity and arrays are
     * passed on as given.
     */
    private static final ActivityLifeCycleListenerImpl permissionListener = new ActivityLifeCycleListenerImpl() {
        @Override
        public void onRequestPermissionsResult(final Activity activity, final int requestCode, final String[] permissions, final int[] grantResults) {
            dispatch("onRequestPermissionsResult", new Event() {
                @Override
                public void on(Task task) {
                    task.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
                }
            });
        }
    };

    /** The hooks a background task may override; each is a no-op here. */
    public static class Task {
        public void onAppStartMainProcess() {
        }

        public void onInitSuccess() {
        }

        public void onLoginSuccess() {
        }

        public void onLogout() {
        }

        public void onForeground() {
        }

        public void onBackground() {
        }

        public void onForegroundDelay20SecondMainProcess() {
        }

        public void onNetworkConnectMainProcess() {
        }

        public void onConfigSync() {
        }

        public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        }
    }

    /**
     * One hook call on one task; dispatch supplies each task in turn.
     */
    private interface Event {
        void on(Task task);
    }

    /** The built-in tasks, made on first use; ConfigTask first, as the others read its config. */
    public static synchronized List<Task> getTasks() {
        // The list is created once and kept. A CopyOnWriteArrayList lets registerTask add while
        // the worker iterates, and an iteration already in progress keeps the list it started
        // with.
        if (tasks == null) {
            tasks = new CopyOnWriteArrayList<>();
            tasks.add(new ConfigTask());
            tasks.add(ABConfigManager.getInstance());
            tasks.add(new ActionTask());
            tasks.add(new AntiAddictionTask());
            tasks.add(new CdnDownloadTask());
            tasks.add(new ChannelCheckTask());
            tasks.add(new DeviceReportTask());
            tasks.add(new IdentifierCollectionTask());
            tasks.add(new KwaiShareVideoDownloadTask());
            tasks.add(new SdkReportTask());
            tasks.add(new SecurityInitTask());
            tasks.add(new UpdateInfoTask());
            tasks.add(UserFeedBackStatusTask.getInstance());
        }
        return tasks;
    }

    /**
     * Duplicates by equals are ignored. Added tasks run after the built-in ones and receive every
     * event whose Runnable has not started yet.
     */
    public static void registerTask(Task task) {
        if (task != null && !getTasks().contains(task)) {
            getTasks().add(task);
        }
    }

    private static void dispatch(final String event, final Event call) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // getTasks is read when the Runnable runs, not when the event was dispatched.
                for (Task task : getTasks()) {
                    // Catching Throwable rather than only Exception keeps one task's Error from
                    // skipping the remaining tasks of this event.
                    try {
                        call.on(task);
                    } catch (Throwable t) {
                        Flog.e(TAG, event + " " + task.getClass().getSimpleName() + " failed: " + t);
                        Flog.logException(t);
                    }
                }
            }
        });
    }

    private static boolean isMainProcess() {
        // A missing context counts as the main process, so events that come before the context is
        // set are not dropped.
        return GlobalData.getContext() == null || AllInSdkUtil.isMainProcess(GlobalData.getContext());
    }

    /** App created: start-up work in the main process; permission results go to the tasks. */
    public static void onAppStart() {
        // The listener is registered in every process, so permission results reach the tasks even
        // where the start hooks are skipped.
        GlobalData.addActivityLifeCycleListener(permissionListener);
        if (isMainProcess()) {
            dispatch("onAppStart", new Event() {
                @Override
                public void on(Task task) {
                    task.onAppStartMainProcess();
                }
            });
        }
    }

    public static void onInitSuccess() {
        dispatch("onInitSuccess", new Event() {
            @Override
            public void on(Task task) {
                task.onInitSuccess();
            }
        });
    }

    public static void onLoginSuccess() {
        dispatch("onLoginSuccess", new Event() {
            @Override
            public void on(Task task) {
                task.onLoginSuccess();
            }
        });
    }

    public static void onLogoff() {
        dispatch("onLogout", new Event() {
            @Override
            public void on(Task task) {
                task.onLogout();
            }
        });
    }

    public static void onConfigSync() {
        dispatch("onConfigSync", new Event() {
            @Override
            public void on(Task task) {
                task.onConfigSync();
            }
        });
    }

    /** The app came to the foreground; 20 s later, if still there, the delayed hook runs. */
    public static void onForeground() {
        dispatch("onForeground", new Event() {
            @Override
            public void on(Task task) {
                task.onForeground();
            }
        });
        // Removing before posting restarts the count: a foreground at 0 s and another at 5 s give
        // one delayed hook, at 25 s.
        mainHandler.removeCallbacks(foregroundDelay);
        mainHandler.postDelayed(foregroundDelay, FOREGROUND_DELAY_MS);
    }

    public static void onBackground() {
        // The timer is cancelled before the dispatch, so leaving the foreground within 20 s means
        // the delayed hook does not run for that visit.
        mainHandler.removeCallbacks(foregroundDelay);
        dispatch("onBackground", new Event() {
            @Override
            public void on(Task task) {
                task.onBackground();
            }
        });
    }

    /** Tells the tasks (main process) each time the device gets connected. */
    public static synchronized void registerNetworkStateReceiver(Application application) {
        // Unregistering the old receiver first leaves a single receiver. The exception is ignored,
        // for example when the old receiver is not registered with this application.
        if (networkReceiver != null) {
            try {
                application.unregisterReceiver(networkReceiver);
            } catch (Exception ignored) {
            }
        }
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This fires on every connectivity broadcast while NetworkUtil reports a network,
                // so switching from one network to another dispatches again.
                if (NetworkUtil.hasNetwork(context) && isMainProcess()) {
                    dispatch("onNetworkConnect", new Event() {
                        @Override
                        public void on(Task task) {
                            task.onNetworkConnectMainProcess();
                        }
                    });
                }
            }
        };
        application.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
