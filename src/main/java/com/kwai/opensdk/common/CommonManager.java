package com.kwai.opensdk.common;

import android.app.Activity;

/**
 * Holds the WeChat entry that flows needing WeChat (login, cash) register while they run.
 */
public class CommonManager {

    /**
     * Receives the WeChat entry activity's events.
     */
    public interface WxEntry {
        void onActivityCreate(Activity activity);

        void onReq(Activity activity, Object req);

        void onResp(Activity activity, Object resp);
    }

    private static volatile WxEntry sWxEntry;

    public static WxEntry getWxEntry() {
        return sWxEntry;
    }

    public static void registerWxEntry(WxEntry entry) {
        sWxEntry = entry;
    }
}
