package com.kwai.opensdk.platform;

import android.content.Context;

import com.kwai.opensdk.login.KwaiLoginType;

/**
 * Logins through other platforms (QQ, WeChat). Their SDKs are not part of this build, so no
 * platform is supported and a request fails at once.
 */
public class PlatformManager {
    private static final PlatformManager INSTANCE = new PlatformManager();

    public static PlatformManager getInstance() {
        return INSTANCE;
    }

    public boolean isSupport(KwaiLoginType type, Context context) {
        return false;
    }

    public void execute(PlatformLoginRequest request, ILoginResponse response) {
        if (response != null) {
            response.onFailed(-1006, "platform " + request.getType() + " is not supported");
        }
    }
}
