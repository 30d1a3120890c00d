/*
 * Tracks live activities in two lists and passes onCreate, onResume and onPause to the
 * ActivityLifeCycleListener instances held by GlobalData. activities is ordered by most recent
 * create or resume, so its last element is the latest. createdActivities keeps creation order, so
 * its first element is the oldest still alive. Both lists drop an activity when it is destroyed,
 * and exitApp clears them. The copy-on-write lists can be read from any thread while callbacks
 * modify them.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 记录存活的 Activity（最近创建或恢复的排在最后），并把 onCreate/onResume/onPause 分发给
 * GlobalData 中注册的 ActivityLifeCycleListener
 */
public class ActivityLifeCycleManager implements Application.ActivityLifecycleCallbacks {

    private static final ActivityLifeCycleManager instance = new ActivityLifeCycleManager();

    /**
     * Remove-then-add keeps each activity here once and moves it to the end on every create or
     * resume.
     */
    private final List<Activity> activities = new CopyOnWriteArrayList<>();
    // 按创建顺序
    private final List<Activity> createdActivities = new CopyOnWriteArrayList<>();

    private ActivityLifeCycleManager() {
    }

    public static ActivityLifeCycleManager getInstance() {
        return instance;
    }

    public Activity getLastActivity() {
        // Copying first gives a snapshot, so the emptiness check and the index read see the same
        // contents.
        List<Activity> current = new ArrayList<>(activities);
        return current.isEmpty() ? null : current.get(current.size() - 1);
    }

    /**
     * 最早创建、仍存活的 Activity（通常是启动页）
     */
    public Activity getFirstActivity() {
        List<Activity> current = new ArrayList<>(createdActivities);
        return current.isEmpty() ? null : current.get(0);
    }

    /**
     * 结束所有存活的 Activity
     */
    public void exitApp() {
        // The loop runs over a copy because finishing leads to onActivityDestroyed removing
        // entries. The lists are then cleared right away instead of waiting for those callbacks.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
        createdActivities.clear();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Example: create A, create B, resume A gives [B, A], so getLastActivity returns A.
        activities.remove(activity);
        activities.add(activity);
        // Added without a prior remove, since each activity instance reports creation once.
        createdActivities.add(activity);
        for (ActivityLifeCycleListener listener : GlobalData.getActivityLifeCycleListener()) {
            listener.onCreate(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activities.remove(activity);
        activities.add(activity);
        for (ActivityLifeCycleListener listener : GlobalData.getActivityLifeCycleListener()) {
            listener.onResume(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pause does not reorder activities; only create and resume move an activity to the end.
        for (ActivityLifeCycleListener listener : GlobalData.getActivityLifeCycleListener()) {
            listener.onPause(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Both lists are cleaned here, so neither getter returns a destroyed activity.
        activities.remove(activity);
        createdActivities.remove(activity);
    }
}
