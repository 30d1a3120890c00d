/*
 * Holds one loaded Pangolin express interaction ad with its slot id and listener, plus a
 * load-success flag set by the caller. Only the listener and the inherited callFrom can change
 * after construction.
 */
package com.kwai.allin.ad.impl.pangolin;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.kwai.allin.ad.OnADListener;

public class HolderInteraction extends PangolinHolder {

    private OnADListener onADListener;
    private final TTNativeExpressAd ad;
    private final String slotId;
    private boolean isLoadSuccess;

    public HolderInteraction(String slotId, TTNativeExpressAd interactionAd, OnADListener listener) {
        this.slotId = slotId;
        this.ad = interactionAd;
        onADListener = listener;
    }

    public OnADListener getOnADListener() {
        return onADListener;
    }

    public TTNativeExpressAd getAD() {
        return ad;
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

    /**
     * callFrom is always replaced. Passing null keeps the existing listener, so earlier callbacks
     * still fire.
     */
    public void updateListener(int callFrom, OnADListener listener) {
        this.callFrom = callFrom;
        if (listener != null) {
            this.onADListener = listener;
        }
    }
}
