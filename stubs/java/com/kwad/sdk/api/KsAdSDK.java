package com.kwad.sdk.api;

import android.content.Context;

/** Stand-in for the kwai ad SDK's entry: init with the app id, then the load manager. */
public class KsAdSDK {
    private static KsLoadManager sLoadManager;

    public static synchronized boolean init(Context context, SdkConfig config) {
        if (config != null && config.getAppId() != null && !config.getAppId().isEmpty()) {
            sLoadManager = new KsLoadManager();
        }
        return sLoadManager != null;
    }

    /** The load manager, or null before a successful init. */
    public static synchronized KsLoadManager getLoadManager() {
        return sLoadManager;
    }
}
