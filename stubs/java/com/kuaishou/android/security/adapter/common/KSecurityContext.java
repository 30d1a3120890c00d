package com.kuaishou.android.security.adapter.common;

import android.content.Context;

/**
 * Stand-in for the security SDK's parameter context: what Initialize was given.
 */
public class KSecurityContext {
    public enum Mode { SYNC }

    private final Context context;
    private final String deviceId;

    public KSecurityContext(Context context, String deviceId) {
        this.context = context;
        this.deviceId = deviceId;
    }

    public Context getContext() {
        return context;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
