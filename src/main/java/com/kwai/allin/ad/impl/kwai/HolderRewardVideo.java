/*
 * Holds one loaded Kwai reward-video ad with its slot id and reward listener, plus a load-success
 * flag set by the caller. The slot id goes into the inherited KwaiAdHolder field, which
 * getSlotId() reads.
 */
package com.kwai.allin.ad.impl.kwai;

import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwai.allin.ad.OnADRewardListener;

public class HolderRewardVideo extends KwaiAdHolder {

    private OnADRewardListener onADListener;
    private final KsRewardVideoAd ad;
    private boolean loadSuccess;

    public HolderRewardVideo(String slotId, KsRewardVideoAd ad, OnADRewardListener listener) {
        this.slotId = slotId;
        this.ad = ad;
        onADListener = listener;
    }

    public OnADRewardListener getOnADListener() {
        return onADListener;
    }

    public KsRewardVideoAd getAD() {
        return ad;
    }


    /**
     * callFrom is always overwritten, but a null listener keeps the previous one, so earlier
     * callbacks still fire.
     */
    public void updateListener(int callFrom, OnADRewardListener listener) {
        this.callFrom = callFrom;
        if (listener != null) {
            this.onADListener = listener;
        }
    }

    public boolean isLoadSuccess() {
        return loadSuccess;
    }

    public void setLoadSuccess(boolean loadSuccess) {
        this.loadSuccess = loadSuccess;
    }
}
