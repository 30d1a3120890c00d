package com.kwai.opensdk.allin.internal.fusion;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * Told of the application's life cycle, which the SDK forwards to each registered listener.
 */
public interface IApplicationListener {
    void onProxyAttachBaseContext(Context base);

    void onProxyCreate(Application application);

    void onProxyTerminate();

    void onProxyConfigurationChanged(Configuration newConfig);
}
