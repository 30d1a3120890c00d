/*
 * Shows a drawn placeholder from AdNetwork for a fixed 3 s and ignores appId; onADTick and
 * onADClicked are never called, unlike the gdt SDK, which reports the countdown through onADTick
 * and clicks through onADClicked.
 */
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;

import standin.AdNetwork;

/**
 * Stand-in for the gdt ad SDK's splash ad: fetched from the stand-in ad network, shown as a plain
 * view with a skip button ("跳过") for 3 s, then dismissed.
 */
public class SplashAD {
    private final Activity activity;
    private final String posId;
    private final SplashADListener listener;
    private final Map<String, String> ext = new HashMap<>();
    private boolean dismissed;

    public SplashAD(Activity activity, String appId, String posId, SplashADListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    public void fetchAdOnly() {
        AdNetwork.load("gdt", posId, new AdNetwork.Answer() {
            @Override
            public void onFill() {
                ext.put("clickUrl", "https://gdt.example/click/" + posId);
                listener.onADLoaded(SystemClock.elapsedRealtime() + 1800000);
            }

            @Override
            public void onError(int code, String msg) {
                listener.onNoAD(new AdError(code, msg));
            }
        });
    }

    public void showAd(ViewGroup container) {
        if (container == null) {
            return;
        }
        FrameLayout view = new FrameLayout(activity);
        view.addView(AdNetwork.adView(activity, "gdt splash " + posId), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.addView(AdNetwork.button(activity, "跳过", Gravity.TOP | Gravity.END, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        }));
        container.removeAllViews();
        container.addView(view);
        listener.onADPresent();
        listener.onADExposure();
        AdNetwork.post(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 3000);
    }

    private void dismiss() {
        if (!dismissed) {
            dismissed = true;
            listener.onADDismissed();
        }
    }

    public Map getExt() {
        return ext;
    }
}
