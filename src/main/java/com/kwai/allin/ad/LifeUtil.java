/*
 * Singleton activity lifecycle observer. register keeps the application context and subscribes to
 * activity callbacks. The callbacks keep a weak reference to the latest created or resumed
 * activity and count started activities. When that count rises from zero and ADApi already has a
 * main activity, ADPreloadManager.onForeground is called.
 */
package com.kwai.allin.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.kwai.allin.ad.preload.ADPreloadManager;

import java.lang.ref.WeakReference;

/**
 * Tracks the application context and the activity in front; a return to the foreground starts a
 * preload.
 */
public class LifeUtil implements Application.ActivityLifecycleCallbacks {

    private static final LifeUtil INSTANCE = new LifeUtil();
    private Context mAppContext;
    private WeakReference<Activity> mCurrent = new WeakReference<>(null);
    private int mStarted;

    public static LifeUtil getInstance() {
        return INSTANCE;
    }

    void register(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Subscribes only when the context differs from the stored one, so repeated calls with the
        // same application don't add the callback twice; a context that is not an Application is
        // stored but gets no callbacks.
        if (app != mAppContext && app instanceof Application) {
            ((Application) app).registerActivityLifecycleCallbacks(this);
        }
        mAppContext = app;
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public Activity getCurrentActivity() {
        return mCurrent.get();
    }

    void setCurrentActivity(Activity activity) {
        // Only fills an empty slot, so an activity already seen through the callbacks wins over
        // the one init passes.
        if (mCurrent.get() == null) {
            mCurrent = new WeakReference<>(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mCurrent = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment: going from 0 to 1 means the first started activity, i.e. a move to the
        // foreground.
        if (mStarted++ == 0 && ADApi.getApi().getMainActivity() != null) {
            ADPreloadManager.onForeground();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mCurrent = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped at zero, since a stop can arrive for an activity started before the callbacks
        // were registered.
        mStarted = Math.max(0, mStarted - 1);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears only if the destroyed activity is the tracked one, so destroying a background
        // activity keeps the current one.
        if (mCurrent.get() == activity) {
            mCurrent = new WeakReference<>(null);
        }
    }
}
