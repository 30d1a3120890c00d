package com.kwai.opensdk.social;

import android.content.Context;

/**
 * Entry of the social requests to the Kwai app (share a message, show a profile). It keeps the
 * app context and the app id the requests are made under.
 */
public class KwaiOpenSocialAPI {

    private static final KwaiOpenSocialAPI sInstance = new KwaiOpenSocialAPI();

    private Context context;
    private String appId;

    public static KwaiOpenSocialAPI getInstance() {
        return sInstance;
    }

    public void init(Context context, String appId) {
        this.context = context == null ? null : context.getApplicationContext();
        this.appId = appId;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }
}
