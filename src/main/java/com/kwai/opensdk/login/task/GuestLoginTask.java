package com.kwai.opensdk.login.task;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.appcheck.GameTokenManager;
import com.kwai.opensdk.login.KwaiLoginHandler;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.login.LoginResult;

/**
 * Guest (VISITOR) or stand-alone login against the game server. Blocking: run it off the main
 * thread.
 */
public class GuestLoginTask {
    private final KwaiLoginType type;

    public GuestLoginTask(KwaiLoginType type) {
        this.type = type == null ? KwaiLoginType.VISITOR : type;
    }

    public void login(KwaiLoginHandler handler) {
        LoginResult result = GameTokenManager.anonymousLogin(KwaiAPIFactory.getContext(),
                KwaiAPIFactory.getAppId(), type == KwaiLoginType.STAND_ALONE);
        if (handler != null) {
            handler.onLoginResponse(result);
        }
    }
}
