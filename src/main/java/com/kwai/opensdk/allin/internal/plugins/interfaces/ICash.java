package com.kwai.opensdk.allin.internal.plugins.interfaces;

import android.app.Activity;

/**
 * The channel's withdrawal (cash out) plugin.
 */
public interface ICash {
    void cash(Activity activity, String jsonStr, int from);

    void showCashList(Activity activity, String extra);
}
