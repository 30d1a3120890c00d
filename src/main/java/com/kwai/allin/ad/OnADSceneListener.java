package com.kwai.allin.ad;

/**
 * The listener the game hands to {@link ADApi#showAD}; the scene it was shown for is kept with it.
 */
public abstract class OnADSceneListener extends OnADRewardListener {

    public OnADSceneListener() {
    }
}
