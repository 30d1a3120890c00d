/*
 * Pairs a reward-video slot id with its RewardVideoAdProxy; the load flag starts false and the
 * proxy's onVideoCached callback sets it true through the holder map it was given.
 */
package com.kwai.allin.ad.impl.gdt;

public class HolderRewardVideo {
    private final String slotId;
    private final RewardVideoAdProxy proxy;
    private boolean isLoadSuccess;

    public HolderRewardVideo(String slotId, RewardVideoAdProxy proxy) {
        this.slotId = slotId;
        this.proxy = proxy;
    }

    public RewardVideoAdProxy getProxy() {
        return proxy;
    }

    public String getSlotId() {
        return slotId;
    }

    public boolean isLoadSuccess() {
        return isLoadSuccess;
    }

    public void setLoadSuccess(boolean loadSuccess) {
        isLoadSuccess = loadSuccess;
    }
}
