/*
 * Gives every ActivityLifeCycleListener callback an empty body, so listeners extend it and
 * override only the events they handle.
 */
package com.kwai.opensdk.allin.internal.fusion;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * An {@link ActivityLifeCycleListener} that ignores every event; subclasses override the ones
 * they need.
 */
public class ActivityLifeCycleListenerImpl implements ActivityLifeCycleListener {
    /**
     * All eight methods are empty, so a subclass that overrides only onResume still compiles and
     * silently ignores the other seven events.
     */
    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onRestart(Activity activity) {
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }
}
