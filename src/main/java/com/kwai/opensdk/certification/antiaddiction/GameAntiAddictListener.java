package com.kwai.opensdk.certification.antiaddiction;

import com.kwai.opensdk.common.data.AddictionInfo;

/**
 * The game's side of anti-addiction.
 */
public interface GameAntiAddictListener {

    /**
     * While the player is in a round, the built-in anti-addiction UI waits.
     */
    boolean isGaming();

    /**
     * The player's time is up and the account must leave the game.
     */
    void onForceLogout();

    void onAddictInfoUpdate(AddictionInfo addictionInfo);

    /**
     * In take-over mode the game is asked to fetch the status itself.
     */
    void syncAntiAddict();
}
