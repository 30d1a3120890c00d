/*
 * Imitates the bytedance ad SDK's loader, but each request goes to the in-process AdNetwork under
 * "bytedance" with the slot's code id. A fill or error is turned into the listener call. Splash
 * loads also race a posted timeout, and a shared flag lets only the first outcome reach the
 * listener.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import standin.AdNetwork;

/** Stand-in for the bytedance (pangolin) ad SDK's loader: asks the stand-in ad network for each ad. */
public class TTAdNative {

    public interface SplashAdListener {
        void onError(int code, String msg);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String msg);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String msg);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String msg);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);
    }

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadSplashAd(final AdSlot slot, final SplashAdListener listener, int timeout) {
        final boolean[] done = {false};
        AdNetwork.post(new Runnable() {
            @Override
            public void run() {
                if (!done[0]) {
                    done[0] = true;
                    listener.onTimeout();
                }
            }
        }, timeout);
        AdNetwork.load("bytedance", slot.getCodeId(), new AdNetwork.Answer() {
            @Override
            public void onFill() {
                if (!done[0]) {
                    done[0] = true;
                    listener.onSplashAdLoad(new TTSplashAd(context, slot.getCodeId()));
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (!done[0]) {
                    done[0] = true;
                    listener.onError(code, msg);
                }
            }
        });
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpress(slot, listener, "bytedance banner");
    }

    public void loadInteractionExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpress(slot, listener, "bytedance interaction");
    }

    private void loadExpress(final AdSlot slot, final NativeExpressAdListener listener, final String label) {
        AdNetwork.load("bytedance", slot.getCodeId(), new AdNetwork.Answer() {
            @Override
            public void onFill() {
                listener.onNativeExpressAdLoad(Collections.singletonList(new TTNativeExpressAd(context, label + " " + slot.getCodeId())));
            }

            @Override
            public void onError(int code, String msg) {
                listener.onError(code, msg);
            }
        });
    }

    public void loadRewardVideoAd(final AdSlot slot, final RewardVideoAdListener listener) {
        AdNetwork.load("bytedance", slot.getCodeId(), new AdNetwork.Answer() {
            @Override
            public void onFill() {
                listener.onRewardVideoAdLoad(new TTRewardVideoAd(slot.getCodeId()));
            }

            @Override
            public void onError(int code, String msg) {
                listener.onError(code, msg);
            }
        });
    }

    public void loadFullScreenVideoAd(final AdSlot slot, final FullScreenVideoAdListener listener) {
        AdNetwork.load("bytedance", slot.getCodeId(), new AdNetwork.Answer() {
            @Override
            public void onFill() {
                listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd(slot.getCodeId()));
            }

            @Override
            public void onError(int code, String msg) {
                listener.onError(code, msg);
            }
        });
    }
}
