package com.bytedance.sdk.openadsdk;

import android.content.Context;

/** Stand-in for the bytedance (pangolin) ad SDK's entry: init with an app id, then the manager. */
public class TTAdSdk {
    private static TTAdManager sManager;

    public static synchronized TTAdManager init(Context context, TTAdConfig config) {
        if (config != null && config.getAppId() != null && !config.getAppId().isEmpty()) {
            sManager = new TTAdManager(config.getAppId());
        }
        return sManager;
    }
}
