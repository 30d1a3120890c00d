package com.kwai.allin.ad;

/**
 * Listener of reward video ads: adds the reward.
 */
public abstract class OnADRewardListener extends OnADVideoListener {

    public void onAdDidReward(int callFrom, String channel, String slotId, int code, String msg) {
        onAdReward(channel, slotId, code, msg);
    }

    public abstract void onAdReward(String channel, String slotId, int code, String msg);
}
