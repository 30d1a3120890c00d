package com.kwad.sdk.api;

import android.app.Activity;

import standin.AdNetwork;

/** Stand-in for the kwai ad SDK's full-screen video: a plain full-screen ad. */
public class KsFullScreenVideoAd {

    public interface FullScreenVideoAdInteractionListener {
        void onVideoPlayStart();

        void onVideoPlayEnd();

        void onSkippedVideo();

        void onPageDismiss();
    }

    private final long posId;
    private FullScreenVideoAdInteractionListener listener;

    KsFullScreenVideoAd(long posId) {
        this.posId = posId;
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showFullScreenVideoAd(Activity activity) {
        AdNetwork.showFullScreen(activity, "kwai video " + posId, AdNetwork.videoMs, new AdNetwork.FullScreen() {
            @Override
            public void onShow() {
                listener.onVideoPlayStart();
            }

            @Override
            public void onComplete() {
                listener.onVideoPlayEnd();
            }

            @Override
            public void onClose(boolean completed) {
                if (!completed) {
                    listener.onSkippedVideo();
                }
                listener.onPageDismiss();
            }
        });
    }
}
