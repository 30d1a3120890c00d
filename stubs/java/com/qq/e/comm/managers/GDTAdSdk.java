package com.qq.e.comm.managers;

import android.content.Context;

/** Stand-in for the gdt ad SDK's entry: init with the app id. */
public class GDTAdSdk {
    private static String sAppId;

    public static synchronized void init(Context context, String appId) {
        sAppId = appId;
    }

    public static synchronized boolean isInit() {
        return sAppId != null && !sAppId.isEmpty();
    }
}
