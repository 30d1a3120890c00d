package com.kwai.opensdk.login;

import android.app.Activity;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.appcheck.GameTokenManager;
import com.kwai.opensdk.common.data.GameToken;

/**
 * Tells the game server the current account logs out. Blocking: call it off the main thread.
 */
public class AccountLogout {

    public void logout(Activity activity) {
        GameToken token = KwaiAPIFactory.getGameToken();
        if (token == null) {
            return;
        }
        GameTokenManager.logout(KwaiAPIFactory.getContext(), KwaiAPIFactory.getAppId(),
                token.getGameId(), token.getGameToken());
    }
}
