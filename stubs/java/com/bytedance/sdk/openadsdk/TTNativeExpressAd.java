package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import standin.AdNetwork;

/**
 * Stand-in for the bytedance (pangolin) ad SDK's express ad (banner or interaction): a plain
 * view; render() reports it ready, and an interaction ad is shown full screen with a close button.
 */
public class TTNativeExpressAd {

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderSuccess(View view, float width, float height);
    }

    /** For interaction ads: adds the dismissal. */
    public interface AdInteractionListener extends ExpressAdInteractionListener {
        void onAdDismiss();
    }

    private final View view;
    private final String label;
    private ExpressAdInteractionListener listener;

    TTNativeExpressAd(Context context, String label) {
        this.label = label;
        this.view = AdNetwork.adView(context, label);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (listener != null) {
                    listener.onAdShow(view, 1);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    public void render() {
        AdNetwork.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // The size is always reported as 320 by 50, whatever ad or container is used;
                    // the real SDK reports the size the ad's template actually rendered at.
                    listener.onRenderSuccess(view, 320, 50);
                }
            }
        }, 0);
    }

    public View getExpressAdView() {
        return view;
    }

    public void showInteractionExpressAd(Activity activity) {
        AdNetwork.showFullScreen(activity, label, 0, new AdNetwork.FullScreen() {
            @Override
            public void onShow() {
                if (listener != null) {
                    listener.onAdShow(view, 2);
                }
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onClose(boolean completed) {
                if (listener instanceof AdInteractionListener) {
                    ((AdInteractionListener) listener).onAdDismiss();
                }
            }
        });
    }
}
