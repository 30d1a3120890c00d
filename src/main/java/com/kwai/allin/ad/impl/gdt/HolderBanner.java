/*
 * Keeps the state of one banner slot: the slot id, banner view and position, which stay fixed,
 * plus the listener and caller code that events go to. updateListener can swap the listener and
 * caller code later. The load flag and the params map start as false and null until they are set.
 */
package com.kwai.allin.ad.impl.gdt;

import android.app.Activity;

import com.kwai.allin.ad.OnADListener;
import com.kwai.allin.ad.Position;
import com.qq.e.ads.banner2.UnifiedBannerView;

import java.lang.ref.WeakReference;
import java.util.Map;

public class HolderBanner {
    private final String slotId;
    private final UnifiedBannerView banner;
    private final Position position;
    private OnADListener onADListener;
    /**
     * Held weakly so this holder does not keep the Activity from being garbage-collected; it is
     * null until addActivity is called.
     */
    private WeakReference<Activity> mWeakAct;
    private boolean mLoadSuccess;
    private Map<String, Object> params;
    private int mCallFrom;

    public HolderBanner(String slotId, UnifiedBannerView banner,
                        Position position, OnADListener listener, int callFrom) {
        this.slotId = slotId;
        this.banner = banner;
        this.position = position;
        this.onADListener = listener;
        this.mCallFrom = callFrom;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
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

    public UnifiedBannerView getBanner() {
        return banner;
    }

    public void addActivity(Activity activity) {
        mWeakAct = new WeakReference<>(activity);
    }

    public WeakReference<Activity> getWeakAct() {
        return mWeakAct;
    }

    public boolean isLoadSuccess() {
        return mLoadSuccess;
    }

    public void setLoadSuccess(boolean loadSuccess) {
        mLoadSuccess = loadSuccess;
    }

    public int getCallFrom() {
        return mCallFrom;
    }

    /**
     * The caller code is always replaced, but a null listener leaves the previous one in place.
     */
    public void updateListener(int callFrom, OnADListener onADListener) {
        this.mCallFrom = callFrom;
        if (onADListener != null) {
            this.onADListener = onADListener;
        }
    }
}
