package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import standin.AdNetwork;

/**
 * Stand-in for the bytedance (pangolin) ad SDK's splash ad: a plain view with a skip button
 * ("跳过"); once attached it reports its show and, after 3 s, its time over.
 */
public class TTSplashAd {

    public interface AdInteractionListener {
        /**
         * This stub never calls onAdClicked, whereas the real SDK calls it when the user taps the
         * splash ad; here only onAdShow, onAdSkip and onAdTimeOver are ever fired.
         */
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }

    private final FrameLayout view;
    private AdInteractionListener listener;
    private boolean ended;

    TTSplashAd(Context context, String codeId) {
        view = new FrameLayout(context);
        view.addView(AdNetwork.adView(context, "bytedance splash " + codeId), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.addView(AdNetwork.button(context, "跳过", Gravity.TOP | Gravity.END, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                end(true);
            }
        }));
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (listener != null) {
                    listener.onAdShow(view, 1);
                }
                AdNetwork.post(new Runnable() {
                    @Override
                    public void run() {
                        end(false);
                    }
                }, 3000);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    private void end(boolean skip) {
        if (ended || listener == null) {
            return;
        }
        ended = true;
        if (skip) {
            listener.onAdSkip();
        } else {
            listener.onAdTimeOver();
        }
    }

    public View getSplashView() {
        return view;
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }
}
