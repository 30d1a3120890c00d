package com.kwai.allin.ad.impl.pangolin;

import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.kwai.allin.ad.OnADVideoListener;

public class HolderVideo extends PangolinHolder {

    private OnADVideoListener onADListener;
    private final TTFullScreenVideoAd ad;
    private final String slotId;
    private boolean isLoadSuccess;

    public HolderVideo(String slotId, TTFullScreenVideoAd ad, OnADVideoListener listener) {
        this.slotId = slotId;
        this.ad = ad;
        onADListener = listener;
    }

    public OnADVideoListener getOnADListener() {
        return onADListener;
    }

    public TTFullScreenVideoAd getAD() {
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

    public void updateListener(int callFrom, OnADVideoListener listener) {
        this.callFrom = callFrom;
        if (listener != null) {
            this.onADListener = listener;
        }
    }
}
