package com.kwad.sdk.api;

import android.app.Activity;

import standin.AdNetwork;

/** Stand-in for the kwai ad SDK's reward video: a plain full-screen ad. */
public class KsRewardVideoAd {

    public interface RewardAdInteractionListener {
        void onVideoPlayStart();

        void onVideoPlayEnd();

        void onRewardVerify();

        void onPageDismiss();
    }

    private final long posId;
    private RewardAdInteractionListener listener;

    KsRewardVideoAd(long posId) {
        this.posId = posId;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        AdNetwork.showFullScreen(activity, "kwai reward " + posId, AdNetwork.videoMs, new AdNetwork.FullScreen() {
            @Override
            public void onShow() {
                listener.onVideoPlayStart();
            }

            @Override
            public void onComplete() {
                listener.onVideoPlayEnd();
                listener.onRewardVerify();
            }

            @Override
            public void onClose(boolean completed) {
                listener.onPageDismiss();
            }
        });
    }
}
