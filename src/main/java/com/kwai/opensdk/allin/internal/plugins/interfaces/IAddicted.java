package com.kwai.opensdk.allin.internal.plugins.interfaces;

import com.kwai.opensdk.allin.client.listener.AllInAntiAddictDelegate;

/**
 * A channel plugin that runs anti-addiction: custom UI switch, status sync and the game's
 * delegate.
 */
public interface IAddicted {
    void enableCustomUI(boolean enable);

    void syncAntiAddictStatus();

    void registerAntiAddictDelegate(AllInAntiAddictDelegate delegate);
}
