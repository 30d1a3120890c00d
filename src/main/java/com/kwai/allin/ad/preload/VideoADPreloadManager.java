/*
 * Preloads full-screen video ads (type 2) for every channel and every configured video id. Init,
 * network reconnect and return to foreground each start a preload after 1.5 s on the main handler,
 * while show completion and load errors start one at once. preloadAD first checks the context, the
 * network and the channel implementations. It then walks the ads from getNeedPreloadADs and each
 * channel's params, reports a start, and loads a cell whose listener passes the result to
 * ADPreloadManager and then calls checkNeedRetryPreload. The instance is a lazily created
 * singleton.
 */
package com.kwai.allin.ad.preload;

import com.kwai.allin.ad.ADApi;
import com.kwai.allin.ad.ADCell;
import com.kwai.allin.ad.ADControl;
import com.kwai.allin.ad.ADHandler;
import com.kwai.allin.ad.OnADSceneListener;
import com.kwai.allin.ad.Param;
import com.kwai.allin.ad.Statistics;
import com.kwai.allin.ad.base.IAD;
import com.kwai.allin.ad.base.NetworkUtil;
import com.kwai.allin.ad.config.ADConfigManagerV2;

import java.util.List;

/**
 * Singleton that preloads full-screen video ads (type 2), keyed by each param's video id.
 */
public class VideoADPreloadManager extends BaseADPreloadManager {

    private static VideoADPreloadManager sInstance;

    public static VideoADPreloadManager getInstance() {
        if (sInstance == null) {
            synchronized (VideoADPreloadManager.class) {
                if (sInstance == null) {
                    sInstance = new VideoADPreloadManager();
                }
            }
        }
        return sInstance;
    }

    private VideoADPreloadManager() {
    }

    @Override
    public void onInitSuccess() {
        // The same runnable object is posted each time, so its run step can drop repeated posts.
        ADApi.getMainHandler().postDelayed(mInitRunnable, 1500L);
    }

    @Override
    public void onNetWorkConnect() {
        ADApi.getMainHandler().postDelayed(mNetWorkRunnable, 1500L);
    }

    @Override
    public void onForeground() {
        // A new runnable is posted for each event, so foreground events are not merged and each
        // one runs its own preload.
        ADApi.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                preloadAD("foreground");
            }
        }, 1500L);
    }

    @Override
    public void onADShowComplete() {
        // Runs on the calling thread with no delay.
        preloadAD(" ad show complete");
    }

    /**
     * Unlike reward video, showing a full-screen video does not block preloading.
     */
    @Override
    public void onADShow() {
        //video show do not need preload
    }

    @Override
    public void onADLoadError() {
        preloadAD(" ad show error ");
    }

    Runnable mInitRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing this runnable's other pending posts merges close events into one preload.
            // For example, posts at t=0 and t=1000 ms would run at 1500 and 2500, but the run at
            // 1500 cancels the one due at 2500.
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
        log(" preload start ", from);
        // All three guards return before any report or load, so a cancelled preload leaves no
        // trace except the log line.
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
        // A null or empty list means no channel needs a preload, and the else branch logs that
        // stock is enough.
        if (adArray != null && adArray.size() > 0) {
            //开始preload
            for (final IAD ad : adArray) {
                List<Param> adParams = getADParams(ad.getSDKChannel());
                if (adParams != null && adParams.size() > 0) {
                    for (Param param : adParams) {
                        // A video id is loaded only when isLoadingOrLoadingSuccess is false and
                        // adCanPreloading is true for it.
                        if (!isLoadingOrLoadingSuccess(ad, param.getVideoId()) && adCanPreloading(ad, param.getVideoId())) {
                            // The current time in ms, as text, becomes the sequence number. The
                            // start report and the listener (through setSeq) both carry it, which
                            // ties the later load result to this start.
                            String seq = String.valueOf(System.currentTimeMillis());
                            // The literals 2 and 3 passed here are the same ones given to
                            // createCell below, and the position is read for type 2.
                            Statistics.reportStartPreload(ad.getSDKChannel(), param.getVideoId(), 2, 3, seq, ADConfigManagerV2.getInstance().getPosition(2), 0, "");
                            OnADSceneListener adLoadListener = new OnADSceneListener() {
                                @Override
                                public void onAdLoad(String adLoaderName, String slotId, int code, String msg, ADHandler adHandler) {
                                    log(" onAdLoad " + adLoaderName + "  " + slotId + "  " + code + " " + msg, from);
                                    // Code 0 is success; any other code is recorded as a failure
                                    // for this loader and slot.
                                    if (code == 0) {
                                        ADPreloadManager.onADLoadSuccess(2, adLoaderName, slotId, adHandler);
                                    } else {
                                        ADPreloadManager.onADLoadFail(2, adLoaderName, slotId);
                                    }
                                    // Runs after both success and failure.
                                    checkNeedRetryPreload();
                                }

                                @Override
                                public void onAdShow(String channel, String slotId) {
                                    log(" onAdShow " + channel + "  " + slotId, from);
                                }

                                @Override
                                public void onAdReward(String channel, String slotId, int code, String msg) {
                                    log(" onAdReward " + channel + " " + slotId + "  " + code + " " + msg, from);
                                }

                                @Override
                                public void onAdCompletion(String channel, int code, String msg) {
                                    log(" onAdCompletion " + channel + "  " + code + " " + msg, from);
                                }

                                @Override
                                public void onAdClick(String channel, String slotId) {
                                    log(" onAdClick " + channel + "  " + slotId, from);
                                }

                                @Override
                                public void onAdClose(String channel, String slotId) {
                                    log(" onAdClose " + channel + " " + slotId, from);
                                }
                            };
                            adLoadListener.setSeq(seq);
                            adLoadListener.setPosition(ADConfigManagerV2.getInstance().getPosition(2));
                            ADCell adCell = ADControl.createCell(param.getVideoId(), 2, 3, ad.getSDKChannel(), adLoadListener);
                            // The listener is bound to this cell, so each video id's load reports
                            // through its own listener.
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
        // Matches the literal 2 used for reports, cells and ADPreloadManager calls in preloadAD.
        return 2;
    }
}
