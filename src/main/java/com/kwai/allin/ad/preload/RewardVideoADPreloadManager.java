/*
 * Singleton preload manager for reward video ads (type 3). It follows the same flow as the
 * interaction manager, plus one rule: no preload starts while a reward video is playing. onADShow
 * sets that flag, and onADShowComplete clears it and preloads at once. Every reward video id that
 * is idle and allowed gets a load cell, and cells for the kwai channel also carry a skip_video
 * extra. Load results go to ADPreloadManager with type 3, and then the base retry check is
 * scheduled.
 */
package com.kwai.allin.ad.preload;

import com.kwai.allin.ad.ADApi;
import com.kwai.allin.ad.ADCell;
import com.kwai.allin.ad.ADControl;
import com.kwai.allin.ad.ADHandler;
import com.kwai.allin.ad.OnADRewardListener;
import com.kwai.allin.ad.Param;
import com.kwai.allin.ad.Statistics;
import com.kwai.allin.ad.base.IAD;
import com.kwai.allin.ad.base.NetworkUtil;
import com.kwai.allin.ad.config.ADConfigManagerV2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RewardVideoADPreloadManager extends BaseADPreloadManager {

    private static final String TAG = "ADPreloadManager";

    /**
     * True between onADShow and onADShowComplete. While it is true, preloadAD returns early,
     * including for delayed triggers and retry checks; a retry that hits this still adds one to
     * the base retry count.
     */
    private boolean mIsPlayingVideoAD = false;
    private static RewardVideoADPreloadManager sInstance;

    /**
     * Creates the instance on first call; the lock guards only creation.
     */
    public static RewardVideoADPreloadManager getInstance() {
        if (sInstance == null) {
            synchronized (RewardVideoADPreloadManager.class) {
                if (sInstance == null) {
                    sInstance = new RewardVideoADPreloadManager();
                }
            }
        }
        return sInstance;
    }

    private RewardVideoADPreloadManager() {
    }

    /**
     * onInitSuccess  preload
     */
    @Override
    public void onInitSuccess() {
        // Posts the shared mInitRunnable after 1.5 seconds. When it runs, it removes its other
        // queued copies, so several calls within that window trigger one preload.
        ADApi.getMainHandler().postDelayed(mInitRunnable, 1500L);
    }

    /**
     * onNetWorkConnect  preload
     */
    @Override
    public void onNetWorkConnect() {
        // Collapses repeated calls the same way as onInitSuccess, but through its own runnable, so
        // the two triggers do not cancel each other.
        ADApi.getMainHandler().postDelayed(mNetWorkRunnable, 1500L);
    }

    /**
     * onForeground  preload
     */
    @Override
    public void onForeground() {
        // A fresh runnable per call, so each foreground event yields its own preload attempt.
        ADApi.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                preloadAD("foreground");
            }
        }, 1500L);
    }

    @Override
    public void onADShowComplete() {
        // The flag must be cleared before calling preloadAD, otherwise the playing guard would
        // cancel this preload.
        mIsPlayingVideoAD = false;
        preloadAD("ad show complete");
    }

    @Override
    public void onADShow() {
        // Only marks playback; no preload starts here.
        mIsPlayingVideoAD = true;
    }

    @Override
    public void onADLoadError() {
        // Leaves mIsPlayingVideoAD as it is, so if the flag is still set, this call returns
        // without loading.
        preloadAD("ad show error");
    }

    Runnable mInitRunnable = new Runnable() {
        @Override
        public void run() {
            ADApi.getMainHandler().removeCallbacks(mInitRunnable);
            preloadAD(" init");
        }
    };

    Runnable mNetWorkRunnable = new Runnable() {
        @Override
        public void run() {
            ADApi.getMainHandler().removeCallbacks(mNetWorkRunnable);
            preloadAD("network change");
        }
    };

    @Override
    public void preloadAD(String from) {
        log(" preload start", from);
        // Checked first, so a playing video cancels preload before the context, network and
        // channel checks run.
        if (mIsPlayingVideoAD) {
            log("preload cancel, 广告正在播报，不要着急preload ", from);
            return;
        }
        if (ADApi.getApi().getContext() == null) {
            log("preload cancel, context is null ", from);
            return;
        }
        if (!NetworkUtil.hasNetwork(ADApi.getApi().getContext())) {
            log("preload cancel, network is not available", from);
            return;
        }
        if (ADApi.getApi().getAllChannelImpl() == null || ADApi.getApi().getAllChannelImpl().isEmpty()) {
            log("preload cancel, channel impl is empty", from);
            return;
        }
        List<IAD> adArray = getNeedPreloadADs(from);
        if (adArray != null && adArray.size() > 0) {
            //开始preload
            for (final IAD ad : adArray) {
                List<Param> adParams = getADParams(ad.getSDKChannel());
                if (adParams != null && adParams.size() > 0) {
                    for (Param param : adParams) {
                        // Rechecks every slot of the channel by its reward video id and starts
                        // each one that is idle and allowed, so one channel can start several
                        // loads in one pass.
                        if (!isLoadingOrLoadingSuccess(ad, param.getRewardVideoId()) && adCanPreloading(ad, param.getRewardVideoId())) {
                            // Capacity 1 fits the single optional entry. Other channels get an
                            // empty map, which is still attached to the cell.
                            Map<String, Object> extraParams = new HashMap<>(1);
                            if ("kwai".equalsIgnoreCase(ad.getSDKChannel())) {
                                extraParams.put("skip_video", "true");
                            }
                            // The millisecond timestamp tags both the start report and the
                            // listener, linking later callbacks to this start.
                            String seq = String.valueOf(System.currentTimeMillis());
                            Statistics.reportStartPreload(ad.getSDKChannel(), param.getRewardVideoId(), 3, 3, seq, ADConfigManagerV2.getInstance().getPosition(3), 0, "");
                            OnADRewardListener adLoadListener = new OnADRewardListener() {
                                @Override
                                public void onAdLoad(String adLoaderName, String slotId, int code, String msg, ADHandler adHandler) {
                                    log(" onAdLoad " + adLoaderName + "  " + slotId + "  " + code + " " + msg, from);
                                    // Code 0 means success and any other code means failure.
                                    // Either way the retry check is rescheduled, so a failed load
                                    // leads to another preload five seconds later while retries
                                    // remain and no video is playing.
                                    if (code == 0) {
                                        ADPreloadManager.onADLoadSuccess(3, adLoaderName, slotId, adHandler);
                                    } else {
                                        ADPreloadManager.onADLoadFail(3, adLoaderName, slotId);
                                    }
                                    checkNeedRetryPreload();
                                }

                                @Override
                                public void onAdReward(String channel, String slotId, int code, String msg) {
                                    log(" onAdReward " + channel + " " + slotId + "  " + code + " " + msg, from);
                                }

                                @Override
                                public void onAdClick(String channel, String slotId) {
                                    log(" onAdClick " + channel + "  " + slotId, from);
                                }

                                @Override
                                public void onAdClose(String channel, String slotId) {
                                    log(" onAdClose " + channel + " " + slotId, from);
                                }

                                @Override
                                public void onAdCompletion(String channel, int code, String msg) {
                                    log(" onAdCompletion " + channel + "  " + code + " " + msg, from);
                                }

                                @Override
                                public void onAdShow(String channel, String slotId) {
                                    log(" onAdShow " + channel + "  " + slotId, from);
                                }

                            };
                            adLoadListener.setSeq(seq);
                            adLoadListener.setPosition(ADConfigManagerV2.getInstance().getPosition(3));
                            // The cell gets the reward video id, ad type 3, the channel and the
                            // listener. Its params are set just after, so the kwai extra travels
                            // with the load.
                            ADCell adCell = ADControl.createCell(param.getRewardVideoId(), 3, 3, ad.getSDKChannel(), adLoadListener);
                            adCell.params = extraParams;
                            loadADByIAD(ad, adCell);
                        }
                    }
                }
            }
        } else {
            //库存足够
            log(" preload cancel, has enough preload case :", from);
        }
    }

    @Override
    public int getADType() {
        // Type 3 makes the base class use reward video ids for its slot lookups and duplicate
        // checks.
        return 3;
    }

}
