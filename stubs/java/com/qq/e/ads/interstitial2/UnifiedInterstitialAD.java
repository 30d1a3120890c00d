/*
 * Shows a drawn placeholder from AdNetwork and ignores appId; onADClicked is never called, unlike
 * the gdt SDK, which reports clicks through it.
 */
package com.qq.e.ads.interstitial2;

import android.app.Activity;

import com.qq.e.comm.util.AdError;

import standin.AdNetwork;

/** Stand-in for the gdt ad SDK's interstitial: loaded from the stand-in ad network, a plain full-screen ad. */
public class UnifiedInterstitialAD {
    private final Activity activity;
    private final String posId;
    private final UnifiedInterstitialADListener listener;

    public UnifiedInterstitialAD(Activity activity, String appId, String posId, UnifiedInterstitialADListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        AdNetwork.load("gdt", posId, new AdNetwork.Answer() {
            @Override
            public void onFill() {
                listener.onADReceive();
            }

            @Override
            public void onError(int code, String msg) {
                listener.onNoAD(new AdError(code, msg));
            }
        });
    }

    public void show(Activity showIn) {
        AdNetwork.showFullScreen(showIn != null ? showIn : activity, "gdt interstitial " + posId, 0, new AdNetwork.FullScreen() {
            @Override
            public void onShow() {
                listener.onADExposure();
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onClose(boolean completed) {
                listener.onADClosed();
            }
        });
    }
}
