package com.qq.e.ads.rewardvideo;

import com.qq.e.comm.util.AdError;

/** Stand-in for the gdt ad SDK's reward video callbacks. */
public interface RewardVideoADListener {
    void onADLoad();

    void onVideoCached();

    void onADShow();

    void onADExpose();

    void onReward();

    void onADClick();

    void onVideoComplete();

    void onADClose();

    void onError(AdError adError);
}
