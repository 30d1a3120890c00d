package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import standin.AdNetwork;

/** Stand-in for the bytedance (pangolin) ad SDK's reward video: a plain full-screen ad. */
public class TTRewardVideoAd {

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdClose();

        void onVideoComplete();

        void onRewardVerify(boolean verify, int amount, String name);
    }

    private final String codeId;
    private RewardAdInteractionListener listener;

    TTRewardVideoAd(String codeId) {
        this.codeId = codeId;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        AdNetwork.showFullScreen(activity, "bytedance reward " + codeId, AdNetwork.videoMs, new AdNetwork.FullScreen() {
            @Override
            public void onShow() {
                listener.onAdShow();
            }

            @Override
            public void onComplete() {
                listener.onVideoComplete();
                // Reports a verified reward with a fixed amount of 1 and the name "reward" on
                // completion, where the real SDK reports the slot's configured amount and name.
                listener.onRewardVerify(true, 1, "reward");
            }

            @Override
            public void onClose(boolean completed) {
                listener.onAdClose();
            }
        });
    }
}
