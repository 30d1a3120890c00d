/*
 * Keeps a list of the host's live activities, moving each one to the end when it is created or
 * resumed and removing it when it is destroyed. The last entry that is not finishing is therefore
 * the top activity. Access to the list is synchronized on the tracker.
 */
package com.kwai.opensdk.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the host's activities (registered by KwaiAPIFactory.init) to know the one on top.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static final ActivityTracker INSTANCE = new ActivityTracker();
    private final List<Activity> activities = new ArrayList<>();
    /**
     * Guards against registering twice, which would deliver every lifecycle event twice.
     */
    private boolean registered;

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void register(Application application) {
        if (!registered && application != null) {
            application.registerActivityLifecycleCallbacks(this);
            registered = true;
        }
    }

    /**
     * The most recently created or resumed activity that is not finishing, or null.
     */
    public synchronized Activity getTopActivity() {
        // Scans from the newest entry backwards. For example, with [A, B] and B finishing, the
        // method returns A.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    private synchronized void moveToTop(Activity activity) {
        // Removing before adding keeps each activity in the list only once.
        activities.remove(activity);
        activities.add(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        moveToTop(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        moveToTop(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        // Dropping destroyed activities keeps the list from holding on to them.
        activities.remove(activity);
    }
}
