package com.kwai.opensdk.common;

import com.kwai.opensdk.allin.internal.manager.OkHttpManager;

import android.content.Context;
import android.net.Uri;

/**
 * URLs of the web pages: the H5 authorization page and the user center.
 */
public class UrlBuilder {

    /**
     * Where the authorization page sends the browser with the code (or the error). The auth page
     * view catches it instead of loading it.
     */
    public static String getRedirectUri(Context context) {
        return "kwaiauth://" + context.getPackageName() + "/authorize";
    }

    public static String buildAuthUrl(String appId, String responseType, String state, String scope, Context context) {
        return OkHttpManager.toServer(Uri.parse(ApiConfig.getPassportUrl() + "/oauth2/authorize").buildUpon()
                .appendQueryParameter("app_id", appId)
                .appendQueryParameter("response_type", responseType)
                .appendQueryParameter("state", state)
                .appendQueryParameter("scope", scope)
                .appendQueryParameter("redirect_uri", getRedirectUri(context))
                .build().toString());
    }

    /**
     * The user center page of the logged-in game account; changeParam is buildChangeParam's part.
     */
    public static String build(String appId, String gameId, String gameToken, String changeParam) {
        return OkHttpManager.toServer(Uri.parse(ApiConfig.getGameApiUrl() + "/game/user_center").buildUpon()
                .appendQueryParameter("app_id", appId)
                .appendQueryParameter("game_id", gameId)
                .appendQueryParameter("game_token", gameToken)
                .build().toString() + changeParam);
    }

    /**
     * Whether the page offers switching the account.
     */
    public static String buildChangeParam(boolean hasChange) {
        return "&account_switch=" + (hasChange ? "1" : "0");
    }
}
