package com.kwai.opensdk.view;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.UrlBuilder;
import com.kwai.opensdk.common.data.GameToken;

/**
 * After a login, hands the account's session (its user name from the game server) and game token
 * to the web pages of the SDK as cookies of the user center's host.
 */
public class SessionSync {
    public static void sync(String session, Context context) {
        GameToken token = KwaiAPIFactory.getGameToken();
        if (token == null) {
            return;
        }
        try {
            String url = UrlBuilder.build(KwaiAPIFactory.getAppId(), token.getGameId(), token.getGameToken(), "");
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setCookie(url, "game_id=" + token.getGameId());
            cookieManager.setCookie(url, "game_token=" + token.getGameToken());
            if (!TextUtils.isEmpty(session)) {
                cookieManager.setCookie(url, "user_name=" + android.net.Uri.encode(session));
            }
            cookieManager.flush();
        } catch (Exception e) {
            com.kwai.opensdk.common.util.Log.e("SessionSync", "" + e.getMessage());
        }
    }
}
