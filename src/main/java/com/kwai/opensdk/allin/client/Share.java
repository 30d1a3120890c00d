package com.kwai.opensdk.allin.client;

import com.kwai.opensdk.allin.internal.log.Flog;

/**
 * Share entry. Sharing needs the share module (com.kwai.opensdk.kwaishare), which this build
 * does not contain; init records whether it is present.
 */
public class Share {
    private static final Share instance = new Share();
    public static Share getInstance() {
        return instance;
    }

    public void init() {
        boolean available;
        try {
            Class.forName("com.kwai.opensdk.kwaishare.KwaiShare");
            available = true;
        } catch (Throwable e) {
            available = false;
        }
        Flog.d("share", "share module available:" + available);
    }
}
