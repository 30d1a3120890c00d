package com.bytedance.sdk.openadsdk;

import android.content.Context;

/** Stand-in for the bytedance (pangolin) ad SDK's manager: makes the ad loader. */
public class TTAdManager {
    private final String appId;

    TTAdManager(String appId) {
        this.appId = appId;
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
