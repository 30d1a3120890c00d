/*
 * Keeps a count of started activities under the instance lock. A change from 0 to 1 calls
 * TaskDespatchManager.onForeground, and a change from 1 to 0 calls onBackground. Both
 * notifications are made after the lock is released.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts started activities: the app is in the foreground while at least one is started. The
 * first start and the last stop are told to the background tasks.
 */
public class AppForegroundStatusManager implements Application.ActivityLifecycleCallbacks {
    private static final AppForegroundStatusManager instance = new AppForegroundStatusManager();
    private int startedCount;

    public static AppForegroundStatusManager getInstance() {
        return instance;
    }

    public synchronized boolean isAppForeground() {
        return startedCount > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean becameForeground;
        synchronized (this) {
            // Post-increment tests the old value, so only the stop-to-start transition from 0
            // reports foreground.
            becameForeground = startedCount++ == 0;
        }
        if (becameForeground) {
            TaskDespatchManager.onForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean becameBackground;
        synchronized (this) {
            // A stop with no matching start, for example from an activity started before this
            // callback was attached, is ignored so the count never goes negative.
            if (startedCount == 0) {
                return;
            }
            becameBackground = --startedCount == 0;
        }
        // The call is made outside the lock, so isAppForeground callers do not wait on task work.
        if (becameBackground) {
            TaskDespatchManager.onBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
