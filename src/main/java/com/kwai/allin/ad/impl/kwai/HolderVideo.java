/*
 * Holds one loaded Kwai full-screen video ad with its slot id and video listener, plus a
 * load-success flag set by the caller. The slot id is stored in the inherited KwaiAdHolder field.
 */
package com.kwai.allin.ad.impl.kwai;

import com.kwad.sdk.api.KsFullScreenVideoAd;
import com.kwai.allin.ad.OnADVideoListener;

public class HolderVideo extends KwaiAdHolder {

    private OnADVideoListener onADListener;
    private final KsFullScreenVideoAd ad;
    private boolean isLoadSuccess;

    public HolderVideo(String slotId, KsFullScreenVideoAd ad, OnADVideoListener listener) {
        this.slotId = slotId;
        this.ad = ad;
        onADListener = listener;
    }

    public OnADVideoListener getOnADListener() {
        return onADListener;
    }

    public KsFullScreenVideoAd getAD() {
        return ad;
    }

    public boolean isLoadSuccess() {
        return isLoadSuccess;
    }

    public void setLoadSuccess(boolean loadSuccess) {
        isLoadSuccess = loadSuccess;
    }

    /**
     * Always records the new callFrom. A null listener leaves the current one in place, so
     * callbacks keep going to the earlier listener.
     */
    public void updateListener(int callFrom, OnADVideoListener listener) {
        this.callFrom = callFrom;
        if (listener != null) {
            this.onADListener = listener;
        }
    }
}
