package com.kwai.opensdk.common.data;

import android.text.TextUtils;

/**
 * The carrier one-click login keys of one operator: the carrier SDK's app id and key, and the
 * passport app id the carrier token is exchanged under.
 */
public class PWFreeParam {
    private final String appId;
    private final String appKey;
    private final String passportAppId;

    public PWFreeParam(String appId, String appKey, String passportAppId) {
        this.appId = appId;
        this.appKey = appKey;
        this.passportAppId = passportAppId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getPassportAPPID() {
        return passportAppId;
    }

    /**
     * The carrier SDK can't be called without its app id and key.
     */
    public boolean isInvalid() {
        return TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey);
    }
}
