/*
 * Wraps a caller's OnADSceneListener for one ad request and relays each SDK callback onto the main
 * handler, filtering callbacks once a timeout has fired. The timeout runnable marks the load as
 * timed out and reports it. For ad type 3 it then tries a local fallback IAD with this proxy as
 * the listener; otherwise it reports a timeout to the caller. After a timeout, only callbacks
 * whose channel is "guaranteed" reach the caller. A failed onAdLoad can switch once to another
 * channel's IAD before the result goes through tryShowAD, which cancels the timeout and shows the
 * ad on the main activity. A loading view is shown on request and removed on load, show,
 * completion or close.
 */
package com.kwai.allin.ad.newapi;

import android.text.TextUtils;

import com.kwai.allin.ad.ADApi;
import com.kwai.allin.ad.ADCell;
import com.kwai.allin.ad.ADCode;
import com.kwai.allin.ad.ADControl;
import com.kwai.allin.ad.ADHandler;
import com.kwai.allin.ad.LifeUtil;
import com.kwai.allin.ad.OnADSceneListener;
import com.kwai.allin.ad.Statistics;
import com.kwai.allin.ad.base.IAD;
import com.kwai.allin.ad.base.Log;
import com.kwai.allin.ad.config.ADConfigManagerV2;
import com.kwai.allin.ad.config.DefaultADConfigManager;
import com.kwai.allin.ad.config.model.ADDriftV2;
import com.kwai.allin.ad.netspeed.NetSpeedManager;
import com.kwai.allin.ad.preload.ADPreloadManager;
import com.kwai.allin.ad.view.LoadingView;

import java.util.HashMap;
import java.util.Map;

public class ADPositionListenerProxy extends OnADSceneListener {
    private static final String TAG = "ADPositionListenerProxy";
    /**
     * Every forward checks this for null, so a null listener just drops callbacks while statistics
     * and ad showing still run, and getScene returns an empty string.
     */
    private OnADSceneListener mOnADSceneListener;
    private int mCallFrom;//广告来源场景，在 OnADSceneListener 的方法回调中作为参数带回
    private int mAdType;
    /**
     * At most one loading view is held: showLoadingView removes any previous one before creating
     * another, and dismissLoadingView sets this back to null.
     */
    private LoadingView mLoadingView;
    /**
     * This class never posts the runnable itself; callers get it through getTimeoutRun, and
     * tryShowAD removes it from the main handler, so it only matters if no result reached
     * tryShowAD first.
     */
    private Runnable timeoutRun = new Runnable() {
        @Override
        public void run() {
            // Set first so that any callback handled after this point is filtered unless its
            // channel is guaranteed.
            loadHasTimeOut = true;
            Log.v(TAG, "请求超时拉，回调超时处理");
            Map<String, String> info = new HashMap<>();
            info.put("error_code", "109");
            info.put("error_msg", ADCode.code2msg(ADCode.TIMEOUT));
            info.put("ad_source", "" + mCallFrom);
            info.put("ad_type", "" + mAdType);
            info.put("seq", seq);

            NetSpeedManager.getInstance().tryStartNetSpeedTest();
            Statistics.reportTimeout("", "", mAdType,
                    mCallFrom, seq, position,
                    startTimestamp, getScene());
            // The fallback load reports back into this same proxy, whose onAdLoad then takes the
            // timed-out branch; the caller is not told of the timeout here, and the loading view
            // stays until that result arrives.
            if (mAdType == 3 && ADApiV2.getInstance().getLocalIAD() != null) {
                //超时后尝试兜底ADID去拉取
                IAD iad = ADApiV2.getInstance().getLocalIAD();
                iad.loadRewardVideo(mCallFrom, "", null, ADPositionListenerProxy.this);//加载兜底广告
            } else {
                // With no fallback, the caller gets a TIMEOUT result with a null handler.
                if (mOnADSceneListener != null) {
                    mOnADSceneListener.onAdLoad("", "", ADCode.TIMEOUT,
                            ADCode.code2msg(ADCode.TIMEOUT), null);
                }
                dismissLoadingView();
            }

        }
    };

    public ADPositionListenerProxy(OnADSceneListener listener, int from, boolean needSwitchChannel,
                                   String seq, int adType, String position) {
        this.mOnADSceneListener = listener;
        this.mCallFrom = from;
        this.needSwitchChannelRequest = needSwitchChannel;
        // The request start time, later subtracted from System.currentTimeMillis() in the load,
        // show and timeout duration reports.
        this.startTimestamp = System.currentTimeMillis();
        this.seq = seq;
        this.mAdType = adType;
        this.position = position;
    }

    @Override
    public void onAdReward(final String channel, final String slotId, final int code, final String msg) {
        Log.d("proxy", "call onAdReward");
        // Posting runs the filter check and the caller's listener on the main handler's thread,
        // whatever thread the SDK called from.
        ADApi.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // The reward passes when no timeout occurred, or when it comes from the guaranteed
                // fallback channel; the reward info is stored before the caller sees it.
                if (!loadHasTimeOut || "guaranteed".equals(channel)) {
                    Statistics.storeLastCacheRewardInfo(channel, mAdType, getScene(), position, slotId, seq, startTimestamp);
                    if (mOnADSceneListener != null) {
                        mOnADSceneListener.onAdReward(channel, slotId, code, msg);
                    }
                }
            }
        });
    }

    @Override
    public void onAdCompletion(final String channel, final int code, final String msg) {
        Log.d("proxy", "call onAdCompletion");
        ADApi.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (loadHasTimeOut && !"guaranteed".equals(channel)) {
                    //ignore because of timeout
                } else if (mOnADSceneListener != null) {
                    mOnADSceneListener.onAdCompletion(channel, code, msg);
                }
            }
        });
        // The loading view is dismissed right away on the calling thread, not inside the posted
        // runnable.
        dismissLoadingView();
    }

    @Override
    public void onAdLoad(final String channel, final String slotId, final int retCode, final String reason, final ADHandler handler) {
        Log.d("proxy", "call onAdLoad with channel");
        ADApi.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                dismissLoadingView();
                // After a timeout only guaranteed results matter: with a handler they go through
                // tryShowAD, without one the failure is reported and forwarded; results from any
                // other channel are dropped.
                if (loadHasTimeOut) {
                    if ("guaranteed".equals(channel) && handler != null) {
                        tryShowAD(channel, slotId, retCode, reason, handler);
                    } else if ("guaranteed".equals(channel) && handler == null) {
                        Statistics.reportRecordClickToLoadResultDuration(channel, System.currentTimeMillis() - startTimestamp, seq, getPosition());
                        ADPreloadManager.onADLoadError(mAdType);
                        if (mOnADSceneListener != null) {
                            mOnADSceneListener.onAdLoad(channel, slotId, retCode, reason, null);
                        }
                    }
                    return;
                } else {
                    // LOADING is not treated as a failure, so like SUCCESS it goes straight to
                    // tryShowAD.
                    if (retCode != ADCode.SUCCESS && retCode != ADCode.LOADING) {
                        NetSpeedManager.getInstance().tryStartNetSpeedTest();
                        // Switching happens at most once per proxy because the flag is cleared
                        // before trying. For example, if channel A fails and another IAD B
                        // resolves a slot id, B's load starts and the caller is not told. B's
                        // result comes back here with the flag already false.
                        if (needSwitchChannelRequest) {
                            //切换渠道到有量的渠道
                            needSwitchChannelRequest = false;
                            IAD iad = ADApiV2.getInstance().getOtherIAD(mAdType, channel);
                            String nowChannel = "";
                            if (iad != null && loadADByIAD(iad)) {
                                nowChannel = iad.getSDKChannel();
                                Statistics.reportSwitchChannelWhenError(channel, nowChannel, mAdType, slotId, mCallFrom, seq, position, startTimestamp, getScene());
                                //记录加载时间, 不回调,触发新的加载
                                return;
                            } else {
                                // No other IAD, or no slot id for it: the preload error is
                                // recorded, the switch is reported with an empty new channel, and
                                // the failure falls through to tryShowAD.
                                ADPreloadManager.onADLoadError(mAdType);
                            }
                            Statistics.reportSwitchChannelWhenError(channel, nowChannel, mAdType, slotId, mCallFrom, seq, position, startTimestamp, getScene());
                        } else {
                            ADPreloadManager.onADLoadError(mAdType);
                        }
                    }
                    tryShowAD(channel, slotId, retCode, reason, handler);

                }
            }
        });
    }

    //尝试展示广告
    private void tryShowAD(String channel, String slotId, int retCode, String reason, ADHandler handler) {
        // Reached by every forwarded result, success or failure, except the timed-out guaranteed
        // failure with no handler, which forwards directly.
        Statistics.reportRecordClickToLoadResultDuration(channel, System.currentTimeMillis() - startTimestamp, seq, getPosition());

        if (mOnADSceneListener != null) {
            mOnADSceneListener.onAdLoad(channel, slotId, retCode, reason, handler);
        }
        // Cancelling after forwarding keeps a pending timeout from later overriding a result the
        // caller already has.
        ADApi.getMainHandler().removeCallbacks(timeoutRun);

        // A null handler means there is nothing to show, so only the forward above happens.
        if (handler != null) {
            if (ADApi.getApi().getMainActivity() != null) {
                ADPreloadManager.onADShow(mAdType);
                if ("guaranteed".equals(channel)) {
                    // The counter is increased only for the guaranteed channel, and before the
                    // show attempt, so it counts attempts whether or not playback starts.
                    ADConfigManagerV2.getInstance().increaseHasLoadLocalADTimes();
                }
                // A false return means the ad could not be shown; the caller then gets onAdDidShow
                // with 3 as its first argument, the same call made when there is no main activity.
                boolean playSuccess = handler.show(ADApi.getApi().getMainActivity());
                //如果播放显示失败，广播
                if (!playSuccess) {
                    Log.e(TAG, "播放失败,广告位id 为:" + slotId);
                    if (mOnADSceneListener != null) {
                        mOnADSceneListener.onAdDidShow(3, mCallFrom, channel, slotId);
                    }
                }
            } else {
                Log.e(TAG, " onAdLoad error mainActivity is null");
                if (mOnADSceneListener != null) {
                    mOnADSceneListener.onAdDidShow(3, mCallFrom, channel, slotId);
                }
            }
        }
    }

    @Override
    public void onAdShow(final String channel, final String slotId) {
        ADApi.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.d("proxy", "call onAdShow with:" + loadHasTimeOut + "/" + channel);
                if (loadHasTimeOut && !"guaranteed".equals(channel)) {
                    //ignore because of timeout
                } else {
                    if (mOnADSceneListener != null) {
                        mOnADSceneListener.onAdShow(channel, slotId);
                    }
                    // The click-to-show duration is reported only for callbacks that pass the
                    // timeout filter.
                    Statistics.reportRecordClickToShowDuration(channel, System.currentTimeMillis() - startTimestamp, seq, getPosition());
                }
            }
        });
        dismissLoadingView();
    }

    @Override
    public void onAdClick(final String channel, final String slotId) {
        ADApi.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (loadHasTimeOut && !"guaranteed".equals(channel)) {
                    //ignore because of timeout
                } else if (mOnADSceneListener != null) {
                    mOnADSceneListener.onAdClick(channel, slotId);
                }
            }
        });
    }

    @Override
    public void onAdClose(final String channel, final String slotId) {
        ADApi.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.d("proxy", "call onAdClose with:" + loadHasTimeOut + "/" + channel);
                if (loadHasTimeOut && !"guaranteed".equals(channel)) {
                    //ignore because of timeout
                } else if (mOnADSceneListener != null) {
                    mOnADSceneListener.onAdClose(channel, slotId);
                }
            }
        });
        // Preload bookkeeping and dismissal run on the calling thread for every close, including
        // closes filtered out by the timeout.
        ADPreloadManager.onADShowComplete(mAdType);
        dismissLoadingView();
    }

    public Runnable getTimeoutRun() {
        return timeoutRun;
    }

    /**
     * Lets a caller turn off the one-time channel switch before a failed load result arrives.
     */
    public void updateNotNeedSwitchChannel() {
        needSwitchChannelRequest = false;
    }

    private boolean loadADByIAD(final IAD iad) {
        boolean success = false;
        if (iad != null) {
            // The slot id comes from the drift config for this position and ad type; an empty
            // result makes the switch fail.
            ADDriftV2 drift = ADConfigManagerV2.getInstance().getADDriftV2(position, mAdType);
            String slotId = ADApiV2.getInstance().getSlotIdByAD(iad, mAdType,
                    drift);//视频广告的默认广告位id
            if (!TextUtils.isEmpty(slotId)) {
                ADCell cell = ADControl
                        .createCell(slotId, mAdType, 0, iad.getSDKChannel(), this);
                ADApiV2.loadADByIAD(iad, cell);
                success = true;
            }
        }
        return success;
    }

    @Override
    public String getScene() {
        // Delegates to the caller so that statistics from this proxy carry the caller's scene.
        return mOnADSceneListener != null ? mOnADSceneListener.getScene() : "";
    }

    public void showLoadingView() {
        // Only ad types 2 and 3 get a loading view, and only when custom UI is not disabled; with
        // no current activity nothing is shown and the field stays null.
        if (!DefaultADConfigManager.getInstance().disableCustomUI() && (mAdType == 3 || mAdType == 2)) {
            if (mLoadingView != null) {
                mLoadingView.removeSelf();
                mLoadingView = null;
            }
            if (LifeUtil.getInstance().getCurrentActivity() != null) {
                mLoadingView = LoadingView.show(LifeUtil.getInstance().getCurrentActivity(), false);
            }
        }
    }

    public void dismissLoadingView() {
        // Safe to call repeatedly, since the field is cleared after removal, which the many
        // dismiss calls in this class rely on.
        if (mLoadingView != null) {
            mLoadingView.removeSelf();
            mLoadingView = null;
        }
    }
}
