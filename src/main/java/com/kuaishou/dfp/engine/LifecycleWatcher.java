/*
 * register keeps one Application and hangs a single shared callbacks object on it; only the resume
 * callback does anything, and the rest are empty.
 */
package com.kuaishou.dfp.engine;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.kuaishou.dfp.KWEGIDDFP;

/**
 * While no EGID is known, each activity coming to the front tries the fetch again.
 */
public class LifecycleWatcher {
    private static Application sApplication;
    private static final Application.ActivityLifecycleCallbacks CALLBACKS = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            if (KWEGIDDFP.instance().getEGidLocal(activity, null, false).isEmpty()) {
                // times 0 gives the shortest wait, RETRY_BASE << 0 = 10 s. scheduleRetry cancels
                // any pending try first, so each resume without an EGID restarts that 10 s wait
                // rather than adding tries.
                EgidManager.scheduleRetry(activity.getApplicationContext(), 0, false);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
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
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public static synchronized void register(Application application) {
        // Unregistering first means a second register, even with another Application, never leaves
        // the callbacks on two of them or on one twice.
        unregister();
        sApplication = application;
        application.registerActivityLifecycleCallbacks(CALLBACKS);
    }

    public static synchronized void unregister() {
        if (sApplication != null) {
            sApplication.unregisterActivityLifecycleCallbacks(CALLBACKS);
            sApplication = null;
        }
    }
}
