/*
 * showAD resolves the position's ad type and wraps the listener in a proxy carrying a time-based
 * seq, the type and the position. It then shows a loading view, starts a timeout except for type
 * 4, and continues on a worker thread. There it reads the drift, picks a channel with
 * forcedChannel and pickIAD, finds its slot with getSlotIdByAD and loads through loadADByIAD. An
 * unknown position or a missing slot is reported to the proxy as an error code instead. The
 * preload callbacks forward each result to Statistics with callFrom 3 and the position of the
 * type.
 */
package com.kwai.allin.ad.newapi;

import android.text.TextUtils;

import com.kwai.allin.ad.ADApi;
import com.kwai.allin.ad.ADCell;
import com.kwai.allin.ad.ADCode;
import com.kwai.allin.ad.ADConstant;
import com.kwai.allin.ad.ADControl;
import com.kwai.allin.ad.ADHandler;
import com.kwai.allin.ad.AdConfigManager;
import com.kwai.allin.ad.ConfigChannel;
import com.kwai.allin.ad.OnADSceneListener;
import com.kwai.allin.ad.SceneListener;
import com.kwai.allin.ad.Statistics;
import com.kwai.allin.ad.base.BuildConfig;
import com.kwai.allin.ad.base.IAD;
import com.kwai.allin.ad.base.ThreadUtil;
import com.kwai.allin.ad.config.ADConfigManagerV2;
import com.kwai.allin.ad.config.DefaultADConfigManager;
import com.kwai.allin.ad.config.model.ADDriftV2;
import com.kwai.allin.ad.config.model.ChannelSlotIdConfigV2;
import com.kwai.allin.ad.loadstrategy.ADLoadStrategy;
import com.kwai.allin.ad.preload.ADPreloadManager;
import com.kwai.allin.ad.preload.IPreloadListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Serves the show requests: picks the channel and slot of a position from its drift and loads
 * through a {@link ADPositionListenerProxy}, which shows the ad once loaded. It reports the
 * preload results too.
 */
public class ADApiV2 implements IPreloadListener {

    /** callFrom of a request made by the game. */
    public static final int CALL_FROM_GAME = 1;

    private static final ADApiV2 INSTANCE = new ADApiV2();
    /**
     * Created once with the singleton, so every call in a process returns the same value.
     */
    private final String mPid = UUID.randomUUID().toString();

    public static ADApiV2 getInstance() {
        return INSTANCE;
    }

    /** Id of this run of the ad SDK, sent with every event. */
    public String getPid() {
        return mPid;
    }

    /**
     * The constant is on the left of equals, so a null or unknown product falls back to
     * VERSION_NAME without throwing.
     */
    public String getSDKVersion(String adProduct) {
        if (ADConstant.GDT.equals(adProduct)) {
            return BuildConfig.VERSION_GDT;
        } else if (ADConstant.BYTEDANCE.equals(adProduct)) {
            return BuildConfig.VERSION_BT;
        } else if (ADConstant.KWAI.equals(adProduct)) {
            return BuildConfig.VERSION_KWAI;
        }
        return BuildConfig.VERSION_NAME;
    }

    /** The local fallback channel, or null. */
    public IAD getLocalIAD() {
        return ADApi.getApi().getAllChannelImpl().get(ADConstant.GUARANTEED);
    }

    /**
     * Another initialised channel than the failed one, in the host's channel priority, else in
     * the preload order of the type.
     */
    public IAD getOtherIAD(int adType, String failedChannel) {
        ConfigChannel config = AdConfigManager.getInstance().getConfig();
        // The host's defaultList wins only when both the config and its list are non-null.
        List<String> order = config != null && config.defaultList != null ? config.defaultList
                : ADPreloadManager.getPreChannelOrder(adType);
        // Walks a copy of the order, so the list it came from is not iterated directly; a null
        // order gives an empty loop and a null result.
        for (String channel : order != null ? new ArrayList<>(order) : new ArrayList<String>()) {
            IAD iad = ADApi.getApi().getAllChannelImpl().get(channel);
            if (iad != null && iad.isInit() && !channel.equals(failedChannel)) {
                return iad;
            }
        }
        return null;
    }

    /** The slot of the channel for the type in the drift; "" when it has none. */
    public String getSlotIdByAD(IAD iad, int adType, ADDriftV2 drift) {
        // The first drift item whose parsed channel id equals the channel name wins; later items
        // for the same channel are ignored.
        if (iad != null && drift != null && drift.getConfigs().get(adType) != null) {
            for (ChannelSlotIdConfigV2 item : drift.getConfigs().get(adType)) {
                if (iad.getSDKChannel().equals(ADConstant.parseChannel(item.getChannelId()))) {
                    return item.getSlotId();
                }
            }
        }
        return "";
    }

    /** Marks the slot as loading (unless loaded already) and loads it. */
    public static void loadADByIAD(IAD iad, ADCell cell) {
        // Marked before loadAD starts, so a preload asking canLoadAD while this load runs sees the
        // slot as busy; a slot with a cached success is not marked.
        if (!iad.hasCacheSuccess(cell.slotId, cell.type)) {
            ADLoadStrategy.getInstance().addLoadingSlotId(iad, cell.slotId, cell.type);
        }
        iad.loadAD(cell);
    }

    public void showAD(final String position, final String scene, final OnADSceneListener listener) {
        if (listener != null && scene != null) {
            listener.setScene(scene);
        }
        // A negative type means the position has no configuration.
        final int adType = ADConfigManagerV2.getInstance().getADType(position);
        final ADPositionListenerProxy proxy = new ADPositionListenerProxy(listener, CALL_FROM_GAME, true,
                String.valueOf(System.currentTimeMillis()), adType, position);
        if (adType < 0) {
            // Reported at once on the caller's thread, before any loading view or timeout exists.
            proxy.onAdLoad("", "", ADCode.NO_POSITION, ADCode.code2msg(ADCode.NO_POSITION), null);
            return;
        }
        proxy.showLoadingView();
        if (adType != 4) {
            // The proxy's timeout runnable fires after the configured load timeout unless
            // something removes it first.
            ADApi.getMainHandler().postDelayed(proxy.getTimeoutRun(), DefaultADConfigManager.getInstance().getLoadTimeout());
        }
        // Reading the drift, choosing the channel and checking caches all run off the caller's
        // thread.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                ADDriftV2 drift = ADConfigManagerV2.getInstance().getADDriftV2(position, adType);
                IAD iad = pickIAD(adType, drift, forcedChannel(scene, adType));
                String slotId = getSlotIdByAD(iad, adType, drift);
                if (TextUtils.isEmpty(slotId)) {
                    // Set before onAdLoad, so the proxy already holds the flag when it handles
                    // this NO_CHANNEL failure.
                    proxy.updateNotNeedSwitchChannel();
                    proxy.onAdLoad(iad != null ? iad.getSDKChannel() : "", "", ADCode.NO_CHANNEL,
                            ADCode.code2msg(ADCode.NO_CHANNEL), null);
                    return;
                }
                // Loads with callFrom 1, which ADLoadStrategy.canLoadAD never blocks; only
                // preloads (callFrom 3) wait for a slot that is already loading.
                loadADByIAD(iad, ADControl.createCell(slotId, adType, CALL_FROM_GAME, iad.getSDKChannel(), proxy));
            }
        });
    }

    @Override
    public void onLoadSuccess(String channel, int adType, String slotId, ADHandler handler) {
        // Reported with callFrom 3, the value used by preload loads, and the position configured
        // for the type.
        Statistics.reportResultFromChannelToAllin(channel, slotId, adType, 3, "",
                ADConfigManagerV2.getInstance().getPosition(adType), 0, "");
    }

    @Override
    public void onLoadFail(String channel, int adType, String slotId) {
        Statistics.reportFailureFromChannelToAllin(channel, slotId, adType, 3, "",
                ADConfigManagerV2.getInstance().getPosition(adType), 0, "");
    }

    /**
     * Returns the scene's channel only when a scene listener, a non-empty scene and its info exist
     * and the info's type matches; otherwise null, which no channel name in pickIAD equals.
     */
    private static String forcedChannel(String scene, int adType) {
        SceneListener sceneListener = ADApi.getApi().getSceneListener();
        if (sceneListener != null && !TextUtils.isEmpty(scene)) {
            SceneListener.Info info = sceneListener.getInfo(scene);
            if (info != null && info.adType == adType) {
                return info.channel;
            }
        }
        return null;
    }

    /**
     * The scene's channel if it has a slot; else, in the drift's order, a channel with the ad
     * loaded, then an initialised one, then any with an implementation.
     */
    private IAD pickIAD(int adType, ADDriftV2 drift, String forced) {
        List<IAD> candidates = new ArrayList<>();
        // Only drift items that have a channel implementation become candidates, kept in drift
        // order.
        if (drift != null && drift.getConfigs().get(adType) != null) {
            for (ChannelSlotIdConfigV2 item : drift.getConfigs().get(adType)) {
                IAD iad = ADApi.getApi().getAllChannelImpl().get(ADConstant.parseChannel(item.getChannelId()));
                if (iad != null) {
                    // The forced channel is returned as soon as it is met, without checking init
                    // or cache.
                    if (iad.getSDKChannel().equals(forced)) {
                        return iad;
                    }
                    candidates.add(iad);
                }
            }
        }
        // Example: with drift [A, B], B cached and A initialised, B is chosen; with neither
        // cached, A; with neither initialised, A as the first candidate.
        for (IAD iad : candidates) {
            if (iad.hasCacheSuccess(getSlotIdByAD(iad, adType, drift), adType)) {
                return iad;
            }
        }
        for (IAD iad : candidates) {
            if (iad.isInit()) {
                return iad;
            }
        }
        // Null when no drift item has an implementation; showAD then gets an empty slot and
        // reports NO_CHANNEL.
        return candidates.isEmpty() ? null : candidates.get(0);
    }
}
