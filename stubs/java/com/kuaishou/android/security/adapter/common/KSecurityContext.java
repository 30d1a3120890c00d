package com.kuaishou.android.security.adapter.common;

import android.content.Context;

/**
 * Stand-in for the security SDK's parameter context: what Initialize was given.
 */
public class KSecurityContext {
    public enum Mode { SYNC, ASYNC }

    private final Context context;
    private final String appId;
    private final String deviceId;
    private final Mode mode;

    public KSecurityContext(Context context, String appId, String deviceId, Mode mode) {
        this.context = context;
        this.appId = appId;
        this.deviceId = deviceId;
        this.mode = mode;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Mode getMode() {
        return mode;
    }
}
