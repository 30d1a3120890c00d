package com.kwai.opensdk.common;

import android.content.Context;

/**
 * Keeps the offset between the server clock (the "ts" of the login answers) and the device's.
 */
public class TimeSyncManager {
    private static final TimeSyncManager INSTANCE = new TimeSyncManager();
    private volatile long offset;

    public static TimeSyncManager getInstance() {
        return INSTANCE;
    }

    public void syncServerTime(Context context, long serverTime) {
        if (serverTime > 0) {
            offset = serverTime - System.currentTimeMillis();
        }
    }

    public long getServerTime() {
        return System.currentTimeMillis() + offset;
    }
}
