/*
 * Serves reward videos without any SDK. Each load picks one promoted-game config from
 * ADConfigManagerV2's local list. It then answers the reward listener with a ShowHandler that
 * opens GuaranteedVideoView. The config is read in a task handed to ThreadUtil, and the answer is
 * posted to the main handler, so the listener call and the later show run there. Init always
 * reports success and nothing is ever cached, because each load builds its result straight from
 * the config.
 */
package com.kwai.allin.ad.guaranteed.impl;

import android.app.Activity;
import android.content.Context;

import com.kwai.allin.ad.ADApi;
import com.kwai.allin.ad.ADCell;
import com.kwai.allin.ad.ADCode;
import com.kwai.allin.ad.ADConstant;
import com.kwai.allin.ad.OnADRewardListener;
import com.kwai.allin.ad.base.BaseAD;
import com.kwai.allin.ad.base.ThreadUtil;
import com.kwai.allin.ad.config.ADConfigManagerV2;
import com.kwai.allin.ad.config.model.LocalADConfig;

import java.util.List;
import java.util.Map;

/**
 * The local fallback channel: a reward video promoting one of the app's games (from the promotion
 * list of the config server), taken in turn, with its APK download. It needs no SDK.
 */
public class GuaranteedAD extends BaseAD {

    @Override
    public String getSDKChannel() {
        return ADConstant.GUARANTEED;
    }

    @Override
    protected boolean onInit(Context context, String appId) {
        return true;
    }

    @Override
    public boolean isInit() {
        return true;
    }

    /**
     * False for every slot and type, because no ad is kept between loads; a caller has to load
     * again before each show.
     */
    @Override
    public boolean hasCacheSuccess(String slotId, int adType) {
        return false;
    }

    @Override
    public void loadAD(ADCell cell) {
        // Only type 3 (reward video) is served here, and every other type goes to the BaseAD
        // handling. A listener that is not an OnADRewardListener becomes null, and the answer to
        // that load is then dropped.
        if (cell.type == 3) {
            loadRewardVideo(cell.callFrom, cell.slotId, cell.params,
                    cell.listener instanceof OnADRewardListener ? (OnADRewardListener) cell.listener : null);
        } else {
            super.loadAD(cell);
        }
    }

    @Override
    public void loadRewardVideo(final int callFrom, String slotId, Map<String, Object> extra, final OnADRewardListener listener) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                List<LocalADConfig> configs = ADConfigManagerV2.getInstance().getLocalADConfig();
                // Configs are taken in turn by the load count modulo the list size: with 3 configs
                // and a count of 7, index 7 % 3 = 1 is used. A null or empty list leaves config
                // null, and that is reported as a load error.
                final LocalADConfig config = configs == null || configs.isEmpty() ? null
                        : configs.get(ADConfigManagerV2.getInstance().getHasLoadLocalADTimes() % configs.size());
                ADApi.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (config == null) {
                            listener.onAdDidLoad(3, callFrom, getSDKChannel(), "", ADCode.LOAD_ERROR, "no promoted game", null);
                            return;
                        }
                        // The game's appId stands in for the slot id in the reply and in every
                        // later callback of the view.
                        listener.onAdDidLoad(3, callFrom, getSDKChannel(), config.appId, ADCode.SUCCESS, "success", new ShowHandler() {
                            @Override
                            public boolean show(Activity activity) {
                                // A null activity fails the show with false; otherwise the screen
                                // is added to that activity and the show returns true.
                                if (activity == null) {
                                    return false;
                                }
                                GuaranteedVideoView.show(activity, config, listener, callFrom);
                                return true;
                            }
                        });
                    }
                });
            }
        });
    }
}
