/*
 * Holds per-slot interstitial state: the slot id, the listener and caller code that callbacks
 * report to, and a load flag that stays false until setLoadSuccess is called.
 */
package com.kwai.allin.ad.impl.gdt;

import com.kwai.allin.ad.OnADListener;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;

/**
 * Per-slot interstitial state. The ad is attached later through setAD, so getAD returns null
 * until then.
 */
public class HolderInteraction {
    private final String slotId;
    private OnADListener onADListener;
    private UnifiedInterstitialAD ad;
    private boolean isLoadSuccess;
    private int callFrom;

    public HolderInteraction(String slotId, OnADListener listener, int callFrom) {
        this.slotId = slotId;
        this.onADListener = listener;
        this.callFrom = callFrom;
    }

    public void setAD(UnifiedInterstitialAD interactionAd) {
        this.ad = interactionAd;
    }

    public OnADListener getOnADListener() {
        return onADListener;
    }

    public UnifiedInterstitialAD getAD() {
        return ad;
    }

    public String getSlotId() {
        return slotId;
    }

    public boolean isLoadSuccess() {
        return isLoadSuccess;
    }

    public int getCallFrom() {
        return callFrom;
    }

    public void setLoadSuccess(boolean loadSuccess) {
        isLoadSuccess = loadSuccess;
    }

    /**
     * callFrom is always overwritten, while a null listener keeps the existing one, so a later
     * request without a listener still reports to the earlier listener but under the new caller
     * code.
     */
    public void updateListener(int callFrom, OnADListener onADListener) {
        this.callFrom = callFrom;
        if (onADListener != null) {
            this.onADListener = onADListener;
        }
    }
}
