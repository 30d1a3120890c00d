/*
 * Loads a drawn placeholder from AdNetwork and ignores appId; onADClicked is never called, unlike
 * the gdt SDK, which reports clicks through it.
 */
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

import standin.AdNetwork;

/** Stand-in for the gdt ad SDK's banner: a view that loads a plain ad from the stand-in ad network. */
public class UnifiedBannerView extends FrameLayout {
    private final String posId;
    private final UnifiedBannerADListener listener;

    public UnifiedBannerView(Activity activity, String appId, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        AdNetwork.load("gdt", posId, new AdNetwork.Answer() {
            @Override
            public void onFill() {
                removeAllViews();
                addView(AdNetwork.adView(getContext(), "gdt banner " + posId), new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                listener.onADReceive();
            }

            @Override
            public void onError(int code, String msg) {
                listener.onNoAD(new AdError(code, msg));
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getChildCount() > 0) {
            listener.onADExposure();
        }
    }
}
