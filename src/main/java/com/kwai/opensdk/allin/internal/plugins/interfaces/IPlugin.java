package com.kwai.opensdk.allin.internal.plugins.interfaces;

import android.app.Application;

/**
 * A feature plugin (e.g. ads): created with the application and initialised with the activity
 * once the SDK's init succeeds.
 */
public interface IPlugin {
    void onAppCreate(Application application);

    boolean isRuning();

    void onInitWithActivity();
}
