package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import standin.AdNetwork;

/** Stand-in for the bytedance (pangolin) ad SDK's full-screen video: a plain full-screen ad. */
public class TTFullScreenVideoAd {

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    private final String codeId;
    private FullScreenVideoAdInteractionListener listener;

    TTFullScreenVideoAd(String codeId) {
        this.codeId = codeId;
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showFullScreenVideoAd(Activity activity) {
        // Shows no real video, only AdNetwork's timed full-screen screen; closing it before
        // completion reports a skip ahead of the close.
        AdNetwork.showFullScreen(activity, "bytedance video " + codeId, AdNetwork.videoMs, new AdNetwork.FullScreen() {
            @Override
            public void onShow() {
                listener.onAdShow();
            }

            @Override
            public void onComplete() {
                listener.onVideoComplete();
            }

            @Override
            public void onClose(boolean completed) {
                if (!completed) {
                    listener.onSkippedVideo();
                }
                listener.onAdClose();
            }
        });
    }
}
