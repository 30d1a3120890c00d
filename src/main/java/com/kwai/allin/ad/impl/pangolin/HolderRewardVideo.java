/*
 * Holds one loaded Pangolin reward-video ad with its slot id and reward listener, plus a
 * load-success flag set by the caller. The slot id lives in this class's own final field.
 */
package com.kwai.allin.ad.impl.pangolin;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.kwai.allin.ad.OnADRewardListener;

public class HolderRewardVideo extends PangolinHolder {

    private OnADRewardListener onADListener;
    private final String slotId;
    private final TTRewardVideoAd ad;
    private boolean isLoadSuccess;

    public HolderRewardVideo(String slotId, TTRewardVideoAd ad, OnADRewardListener listener) {
        this.slotId = slotId;
        this.ad = ad;
        onADListener = listener;
    }

    public OnADRewardListener getOnADListener() {
        return onADListener;
    }

    public TTRewardVideoAd getAD() {
        return ad;
    }

    public String getSlotId() {
        return slotId;
    }


    /**
     * Always records the new callFrom, but ignores a null listener, so the one given earlier stays
     * attached.
     */
    public void updateListener(int callFrom, OnADRewardListener listener) {
        this.callFrom = callFrom;
        if (listener != null) {
            this.onADListener = listener;
        }
    }

    public boolean isLoadSuccess() {
        return isLoadSuccess;
    }

    public void setLoadSuccess(boolean loadSuccess) {
        isLoadSuccess = loadSuccess;
    }
}
