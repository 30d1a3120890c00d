/*
 * Preloads banner ads (type 0) by posting delayed main-handler triggers on init, network and
 * foreground, and by calling preloadAD directly after a show completes or a load fails. preloadAD
 * checks for a context, a network and available SDK channel implementations. Then, for each ad
 * needing preload and each configured banner Param, it skips slots that are already loading,
 * already loaded or not allowed, reports the start, and loads a cell whose listener forwards
 * results to ADPreloadManager and checks for a retry.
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

public class BannerADPreloadManager extends BaseADPreloadManager {

    /**
     * Created lazily by getInstance with double-checked locking; ADPreloadManager's static block
     * registers this instance under type 0.
     */
    private static BannerADPreloadManager sInstance;

    private BannerADPreloadManager() {

    }

    public static BannerADPreloadManager getInstance() {
        if (sInstance == null) {
            synchronized (BannerADPreloadManager.class) {
                if (sInstance == null) {
                    sInstance = new BannerADPreloadManager();
                }
            }
        }
        return sInstance;
    }

    Runnable mInitRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing its own pending posts makes several onInitSuccess calls within the 1500 ms
            // window produce one preload, because the first run cancels the copies still queued.
            ADApi.getMainHandler().removeCallbacks(mInitRunnable);
            preloadAD(" init");
        }
    };

    Runnable mNetWorkRunnable = new Runnable() {
        @Override
        public void run() {
            // Collapses bursts of network-connect events into one preload in the same way.
            ADApi.getMainHandler().removeCallbacks(mNetWorkRunnable);
            preloadAD("network change");
        }
    };

    @Override
    public void onInitSuccess() {
        ADApi.getMainHandler().postDelayed(mInitRunnable, 1500);
    }

    @Override
    public void onNetWorkConnect() {
        ADApi.getMainHandler().postDelayed(mNetWorkRunnable, 1500);
    }

    @Override
    public void onForeground() {
        // A fresh Runnable per call cannot be removed by identity, so each foreground event runs
        // its own preload; the per-slot checks in preloadAD then skip slots already loading or
        // loaded.
        ADApi.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                preloadAD("foreground");
            }
        }, 1500);
    }

    @Override
    public void onADShowComplete() {
        preloadAD(" ad show complete");
    }

    /**
     * A show alone starts nothing; the refill comes from onADShowComplete or onADLoadError.
     */
    @Override
    public void onADShow() {

    }

    @Override
    public void onADLoadError() {
        preloadAD(" ad show error ");
    }

    @Override
    public int getADType() {
        // Must equal the 0 used below for Statistics, createCell and the listener callbacks, since
        // ADPreloadManager routes type 0 events here.
        return 0;
    }

    @Override
    public void preloadAD(final String from) {
        log(" preload start ", from);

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

        // A null or empty result ends this preload attempt before any load is started.
        final List<IAD> adList = getNeedPreloadADs(from);
        if (adList == null || adList.size() <= 0) {
            log(" preload cancel, has enough preload case :", from);
            return;
        }
        for (final IAD ad : adList) {
            final List<Param> params = getADParams(ad.getSDKChannel());
            if (params == null || params.size() <= 0) {
                continue;
            }
            log(" start preload channel:" + ad.getSDKChannel() + " item: " + params.size(), from);
            for (final Param param : params) {
                // A slot that is already loading or loaded, or that adCanPreloading rejects, is
                // skipped for this ad only.
                if (isLoadingOrLoadingSuccess(ad, param.getBannerId())) {
                    continue;
                }
                if (!adCanPreloading(ad, param.getBannerId())) {
                    continue;
                }
                // The same seq goes to the start report and to the listener, linking the report to
                // this load's callbacks.
                final String seq = String.valueOf(System.currentTimeMillis());
                Statistics.reportStartPreload(ad.getSDKChannel(), param.getBannerId(), 0, 3, seq,
                        ADConfigManagerV2.getInstance().getPosition(0), 0L, "");
                OnADSceneListener sceneListener = new OnADSceneListener() {
                    @Override
                    public void onAdReward(String channel, String slotId, int state, String msg) {
                        log(" onAdReward " + channel + " " + slotId + "  " + state
                                + " " + msg, from);
                    }

                    @Override
                    public void onAdCompletion(String channel, int state, String msg) {
                        log(" onAdCompletion " + channel + "  " + state
                                + " " + msg, from);
                    }

                    @Override
                    public void onAdLoad(String channel, String slotId, int state, String msg,
                                         ADHandler handler) {
                        log(" onAdLoad " + channel + "  " + slotId + "  " + state
                                + " " + msg, from);
                        // State 0 counts as success and any other state as failure; both paths
                        // then call checkNeedRetryPreload.
                        if (state == 0) {
                            ADPreloadManager.onADLoadSuccess(0, channel, slotId, handler);
                        } else {
                            ADPreloadManager.onADLoadFail(0, channel, slotId);
                        }

                        checkNeedRetryPreload();
                    }

                    @Override
                    public void onAdShow(String channel, String slotId) {
                        log(" onAdShow " + channel + "  " + slotId, from);
                    }

                    @Override
                    public void onAdClick(String channel, String slotId) {
                        log(" onAdClick " + channel + "  " + slotId, from);

                    }

                    @Override
                    public void onAdClose(String channel, String slotId) {
                        log(" onAdClose " + channel + " "
                                + slotId, from);
                    }
                };
                sceneListener.setPosition(ADConfigManagerV2.getInstance().getPosition(0));
                sceneListener.setSeq(seq);
                // The bannerId and the values 0 and 3 match those given to reportStartPreload
                // above.
                ADCell cell = ADControl.createCell(param.getBannerId(), 0, 3,
                        ad.getSDKChannel(), sceneListener);
                loadADByIAD(ad, cell);
            }


        }
    }
}
