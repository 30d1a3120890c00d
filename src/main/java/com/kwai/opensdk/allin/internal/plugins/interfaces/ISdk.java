package com.kwai.opensdk.allin.internal.plugins.interfaces;

import android.app.Application;

import com.kwai.opensdk.allin.client.listener.AllInExitListener;

/**
 * The channel SDK plugin: set up with the application, initialised once the game inits, and
 * asked for its channel name, its version, the exit flow and whether the SDK hosts
 * anti-addiction for it.
 */
public interface ISdk {
    void initSDK(Application application);

    void onInit();

    /**
     * Returns true when the channel handles the exit (shows its own exit UI).
     */
    boolean onExit(AllInExitListener exitListener);

    String getChannel();

    String getVersion();

    boolean needHostingAddictionByAllIn();
}
