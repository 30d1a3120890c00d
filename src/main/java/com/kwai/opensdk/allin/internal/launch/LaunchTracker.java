package com.kwai.opensdk.allin.internal.launch;

import android.os.SystemClock;

import com.kwai.opensdk.allin.internal.log.Flog;

/**
 * Records when the Application was attached and created, and logs the time between the two.
 */
public class LaunchTracker {
    private static final LaunchTracker instance = new LaunchTracker();
    private long attachTime;
    private long createTime;

    public static LaunchTracker getInstance() {
        return instance;
    }

    public void onAttachBaseContext() {
        attachTime = SystemClock.elapsedRealtime();
    }

    public void onAppCreate() {
        createTime = SystemClock.elapsedRealtime();
        Flog.d("launch", "attach -> create cost " + (attachTime > 0 ? createTime - attachTime : -1) + "ms");
    }

}
