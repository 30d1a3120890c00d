/*
 * Shows a drawn placeholder from AdNetwork and ignores appId; onADClick is never called, unlike
 * the gdt SDK, which reports clicks through it.
 */
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;

import com.qq.e.comm.util.AdError;

import standin.AdNetwork;

/** Stand-in for the gdt ad SDK's reward video: loaded from the stand-in ad network, a plain full-screen ad. */
public class RewardVideoAD {
    private final String posId;
    private final RewardVideoADListener listener;

    public RewardVideoAD(Context context, String appId, String posId, RewardVideoADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        AdNetwork.load("gdt", posId, new AdNetwork.Answer() {
            @Override
            public void onFill() {
                listener.onADLoad();
                listener.onVideoCached();
            }

            @Override
            public void onError(int code, String msg) {
                listener.onError(new AdError(code, msg));
            }
        });
    }

    public void showAD(Activity activity) {
        AdNetwork.showFullScreen(activity, "gdt reward " + posId, AdNetwork.videoMs, new AdNetwork.FullScreen() {
            @Override
            public void onShow() {
                listener.onADShow();
                listener.onADExpose();
            }

            @Override
            public void onComplete() {
                listener.onVideoComplete();
                listener.onReward();
            }

            @Override
            public void onClose(boolean completed) {
                listener.onADClose();
            }
        });
    }
}
