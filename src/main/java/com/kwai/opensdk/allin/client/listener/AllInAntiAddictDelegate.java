package com.kwai.opensdk.allin.client.listener;

import com.kwai.opensdk.allin.client.model.AntiAddictInfo;

/**
 * The game's side of hosted anti-addiction: told of status changes and forced logouts, and asked
 * whether the player is in a game.
 */
public interface AllInAntiAddictDelegate {
    void forceLogout();

    void didAddictInfoUpdate(AntiAddictInfo info);

    boolean isGaming();
}
