package com.kwai.opensdk;

/**
 * Authorization settings: the app ids the companion app and the auth page are asked for, and the
 * scope/state sent along.
 */
public class KwaiConfig {
    public static String loginScope = "user_info";
    public static String loginState = "kwai_login";
    public static String loginParam = "kwai_live";

    public static String getLoginAppId() {
        return KwaiAPIFactory.getAppId();
    }

    public static String getPackageId() {
        return KwaiAPIFactory.getAppId();
    }

    public static String getLiveAppId() {
        return KwaiAPIFactory.getAppId();
    }

    public static String getWatchLiveAppId() {
        return KwaiAPIFactory.getAppId();
    }

    public static String getDefaultScope() {
        return loginScope;
    }
}
