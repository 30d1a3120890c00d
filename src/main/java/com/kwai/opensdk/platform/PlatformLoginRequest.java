package com.kwai.opensdk.platform;

import android.app.Activity;

import com.kwai.opensdk.login.KwaiLoginType;

/**
 * A login through another platform (QQ or WeChat) from an activity.
 */
public class PlatformLoginRequest {
    private final KwaiLoginType type;
    private Activity activity;

    public PlatformLoginRequest(KwaiLoginType type) {
        this.type = type;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public KwaiLoginType getType() {
        return type;
    }
}
