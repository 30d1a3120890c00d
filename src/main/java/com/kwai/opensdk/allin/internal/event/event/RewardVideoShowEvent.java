package com.kwai.opensdk.allin.internal.event.event;

/**
 * A rewarded video ad was shown by the given ad channel.
 */
public interface RewardVideoShowEvent {

    void rewardVideoShow(String channel);
}
