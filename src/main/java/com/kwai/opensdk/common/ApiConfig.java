package com.kwai.opensdk.common;

import com.kwai.opensdk.common.globalconfig.GlobalConfig;

/**
 * Base URLs of the passport and game servers (no trailing slash; paths start with "/").
 * The game API also serves the certification calls, so getBaseUrl is the same host.
 */
public class ApiConfig {
    private static final String PASSPORT = "https://passport.game.example";
    private static final String PASSPORT_TEST = "https://passport-test.game.example";
    private static final String GAME_API = "https://api.game.example";
    private static final String GAME_API_TEST = "https://api-test.game.example";

    public static String getPassportUrl() {
        return GlobalConfig.isTestEnv() ? PASSPORT_TEST : PASSPORT;
    }

    public static String getGameApiUrl() {
        return GlobalConfig.isTestEnv() ? GAME_API_TEST : GAME_API;
    }

    public static String getBaseUrl() {
        return getGameApiUrl();
    }
}
