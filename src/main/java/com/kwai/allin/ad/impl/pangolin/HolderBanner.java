/*
 * Holds one loaded Pangolin express banner ad with its slot id, screen Position and listener, plus
 * a load-success flag set by the caller. After construction only the listener and the inherited
 * callFrom can change, through updateListener.
 */
package com.kwai.allin.ad.impl.pangolin;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.kwai.allin.ad.OnADListener;
import com.kwai.allin.ad.Position;

public class HolderBanner extends PangolinHolder{

    private OnADListener onADListener;
    private final TTNativeExpressAd banner;
    private final Position position;
    /**
     * Kept in this class's own final field, and getSlotId() below returns it.
     */
    private final String slotId;
    private boolean isLoadSuccess;

    public HolderBanner(String codeId, TTNativeExpressAd banner, Position position, OnADListener onADListener) {
        this.slotId = codeId;
        this.banner = banner;
        this.position = position;
        this.onADListener = onADListener;
    }

    public String getSlotId() {
        return slotId;
    }

    public Position getPosition() {
        return position;
    }

    public OnADListener getOnADListener() {
        return onADListener;
    }

    public TTNativeExpressAd getBanner() {
        return banner;
    }

    public boolean isLoadSuccess() {
        return isLoadSuccess;
    }

    public void setLoadSuccess(boolean loadSuccess) {
        isLoadSuccess = loadSuccess;
    }

    /**
     * callFrom is updated regardless, while a null listener keeps the current one.
     */
    public void updateListener(int callFrom, OnADListener listener) {
        this.callFrom = callFrom;
        if (listener != null) {
            this.onADListener = listener;
        }
    }
}
