/*
 * Drives a Pangolin splash ad for one ADCell, where the ad load and the host activity's creation
 * can happen in either order. If the ad loads first, it is stored in mSplash and splashStart() is
 * called. If the activity comes first, startFirst is set and the loaded ad's view goes straight to
 * refreshView(). Load results, clicks, a single show and closes are forwarded to mCell.listener.
 * Load errors, timeouts, skips and end of play call next().
 */
package com.kwai.allin.ad.impl.pangolin;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.kwai.allin.ad.ADCell;
import com.kwai.allin.ad.ADCode;
import com.kwai.allin.ad.base.Log;
import com.kwai.allin.ad.holder.BaseHolderSplash;

/**
 * 穿山甲开屏Holder
 */
public class HolderSplash extends BaseHolderSplash {


    /**
     * Used both as the log tag and as the channel reported in click, show and close callbacks.
     */
    public static final String CHANNEL = "bytedance";

    private TTSplashAd mSplash;
    /**
     * Absolute deadline in epoch milliseconds; it stays 0 until setTimeOut is called.
     */
    private long mDeadTime;
    /**
     * Set when the activity is created before any ad is stored; nothing here clears it.
     */
    public boolean startFirst = false;
    /**
     * Guards onAdDidShow so that it is reported at most once per holder.
     */
    private boolean hasCallShow;

    public HolderSplash(ADCell cell) {
        super(cell);
    }

    @Override
    protected void onActivityCreate(Activity activity) {
        Log.d(CHANNEL, "onActivityCreate");
        if (mSplash != null) {
            Log.d("SPLASH", "view is ready");
            // A View can have only one parent, so it is detached from any earlier container before
            // refreshView receives it.
            if (mSplash.getSplashView().getParent() != null) {
                ((ViewGroup) mSplash.getSplashView().getParent()).removeView(mSplash.getSplashView());
            }
            refreshView(mSplash.getSplashView());
        } else {
            startFirst = true;
        }
    }

    @Override
    protected boolean canStartActivity() {
        return mSplash != null || startFirst == true;
    }

    public void setTimeOut(int timeOut) {
        // Example: setTimeOut(3000) at time T gives a deadline of T+3000, and an ad that loads
        // after that while startFirst is false is dropped.
        mDeadTime = System.currentTimeMillis() + timeOut;

    }


    public TTAdNative.SplashAdListener listener = new TTAdNative.SplashAdListener() {
        @Override
        public void onError(int code, String message) {
            String msg = String.format("splash load error:%s-%s", code, message);
            Log.d(CHANNEL, msg);
            if (mCell.listener != null) {
                mCell.listener.onAdDidLoad(mCell.type, mCell.callFrom, mCell.channel,
                        mCell.slotId, ADCode.LOAD_ERROR, msg, null);
            }
            onLoadFail();
            next();
        }

        @Override
        public void onTimeout() {
            Log.d(CHANNEL, "splash onTimeout");
            if (mCell.listener != null) {
                mCell.listener.onAdDidLoad(mCell.type, mCell.callFrom, mCell.channel,
                        mCell.slotId, ADCode.LOAD_ERROR, "time out", null);
            }
            onLoadFail();
            next();
        }

        @Override
        public void onSplashAdLoad(TTSplashAd ttSplashAd) {
            // A null ad calls next() without reporting a load result to mCell.listener.
            if (ttSplashAd == null) {
                Log.d(CHANNEL, "splash request fail ad is null");
                next();
                return;
            }
            if (startFirst) {
                // Without an activity the ad is discarded: no load result is reported and next()
                // is not called.
                if (getActivity() == null) {
                    Log.d(CHANNEL, "splash activity fail ");
                    return;
                }

                Log.d(CHANNEL, "splash request success and refresh");
                refreshView(ttSplashAd.getSplashView());
            } else {
                // If setTimeOut was never called, mDeadTime is 0, so this check always passes and
                // next() runs.
                if (System.currentTimeMillis() > mDeadTime) {
                    Log.d(CHANNEL, "splash show fail with timeout");
                    next();
                    return;
                }
                Log.d(CHANNEL, "splash request success and start");
                mSplash = ttSplashAd;
                splashStart();
            }

            //加载成功
            if (null != mCell.listener) {
                mCell.listener.onAdDidLoad(mCell.type, mCell.callFrom, mCell.channel,
                        mCell.slotId, 0, "success", null);
            }

            ttSplashAd.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                @Override
                public void onAdClicked(View view, int type) {
                    Log.d(CHANNEL, String.format("splash click type:%s", type));

                    if (null != mCell.listener) {
                        // Reports type 4 and CHANNEL rather than the mCell.type and mCell.channel
                        // used for load results.
                        mCell.listener.onAdDidClick(4, mCell.callFrom, CHANNEL,
                                mCell.slotId);
                    }
                }

                @Override
                public void onAdShow(View view, int type) {
                    Log.d(CHANNEL, String.format("splash show type:%s", type));
                    if (null != mCell.listener && !hasCallShow) {
                        hasCallShow = true;
                        mCell.listener.onAdDidShow(4, mCell.callFrom, CHANNEL,
                                mCell.slotId);
                    }
                }

                @Override
                public void onAdSkip() {
                    Log.d(CHANNEL, "onAdSkip");

                    if (null != mCell.listener) {
                        mCell.listener.onAdDidClose(4, mCell.callFrom, CHANNEL,
                                mCell.slotId);
                    }
                    // Skip and time-over both report a close and then move on with next().
                    next();
                }

                @Override
                public void onAdTimeOver() {
                    Log.d(CHANNEL, "onAdTimeOver");
                    if (null != mCell.listener) {
                        mCell.listener.onAdDidClose(4, mCell.callFrom, CHANNEL,
                                mCell.slotId);
                    }
                    next();
                }
            });
        }

    };
}
