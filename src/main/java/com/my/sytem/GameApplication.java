package com.my.sytem;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.kwai.opensdk.allin.client.AllInSDKClient;

/**
 * The game's Application: starts the SDK (its plugins, properties and background tasks) before any
 * activity exists, and passes on configuration changes and termination.
 */
public class GameApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        AllInSDKClient.onAppAttachBaseContext(this, base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AllInSDKClient.onAppCreate(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AllInSDKClient.onAppConfigurationChanged(newConfig);
    }

    @Override
    public void onTerminate() {
        AllInSDKClient.onProxyTerminate();
        super.onTerminate();
    }
}
