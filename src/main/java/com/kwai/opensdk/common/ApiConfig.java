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

    /**
     * For URLs that leave through a WebView rather than the HTTP client: the same "allin.server"
     * setting OkHttpManager applies (scheme, host and port replaced; path and query kept).
     */
    static String toServer(String url) {
        String server = System.getProperty("allin.server");
        if (server == null || server.length() == 0) {
            return url;
        }
        int start = url.indexOf("://");
        int pathStart = url.indexOf('/', start + 3);
        String rest = pathStart < 0 ? "" : url.substring(pathStart);
        return (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + rest;
    }
}
