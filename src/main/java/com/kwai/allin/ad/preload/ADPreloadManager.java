/*
 * Routes preload work for each ad type to a per-type preload manager, held in a map keyed by that
 * manager's getADType value. onInitSuccess stores the registered position-to-type map and starts
 * startPreload. On a worker thread, startPreload reads the channel config and, for each position,
 * builds a de-duplicated channel list and one Param per slot, then hands both to the matching
 * manager before telling it init succeeded. Lifecycle and ad events are posted to the main handler
 * and forwarded to one or all managers, while load results fan out to registered listeners on that
 * same handler.
 */
package com.kwai.allin.ad.preload;

import android.text.TextUtils;

import com.kwai.allin.ad.ADApi;
import com.kwai.allin.ad.ADConstant;
import com.kwai.allin.ad.ADHandler;
import com.kwai.allin.ad.Param;
import com.kwai.allin.ad.base.Log;
import com.kwai.allin.ad.base.ThreadUtil;
import com.kwai.allin.ad.config.ADConfigManagerV2;
import com.kwai.allin.ad.config.model.ADConfigV2;
import com.kwai.allin.ad.config.model.ADDriftV2;
import com.kwai.allin.ad.config.model.ChannelConfigV2;
import com.kwai.allin.ad.config.model.ChannelSlotIdConfigV2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ADPreloadManager {
    /**
     * Maps position name to ad type. It is written by updatePositionType and read only through a
     * copy, both under the class lock.
     */
    private static Map<String, Integer> sPositionTypes = new HashMap<>();
    /**
     * Touched only inside runnables posted to the main handler, so adding a listener never
     * interleaves with the loops that notify listeners.
     */
    private static List<IPreloadListener> sPreloadListener = new ArrayList<>(2);
    /**
     * Filled once in the static block and only read afterwards, so a lookup for an unregistered
     * type returns null and is skipped.
     */
    private static Map<Integer, BaseADPreloadManager> sPreloadMap = new HashMap<>();

    static {
        sPreloadMap.put(RewardVideoADPreloadManager.getInstance().getADType(), RewardVideoADPreloadManager.getInstance());
        sPreloadMap.put(VideoADPreloadManager.getInstance().getADType(), VideoADPreloadManager.getInstance());
        sPreloadMap.put(InteractionADPreloadManager.getInstance().getADType(), InteractionADPreloadManager.getInstance());
        sPreloadMap.put(BannerADPreloadManager.getInstance().getADType(), BannerADPreloadManager.getInstance());
    }

    public static void onInitSuccess(Map<String, Integer> positionTypes) {
        // A null or empty map keeps the previous registrations, and startPreload still runs with
        // them.
        if (positionTypes != null && positionTypes.size() > 0) {
            updatePositionType(positionTypes);
        }
        startPreload();
    }

    public static void onMainActivityOnCreate() {
        ADApi.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Re-signals every manager without supplying channels or params and without
                // touching the position map.
                for (Map.Entry<Integer, BaseADPreloadManager> entry : sPreloadMap.entrySet()) {
                    if (entry == null || entry.getValue() == null) {
                        continue;
                    }
                    entry.getValue().onInitSuccess();
                }
            }
        });
    }

    private static synchronized void updatePositionType(Map<String, Integer> positionTypes) {
        if (sPositionTypes != null) {
            sPositionTypes.clear();
            sPositionTypes.putAll(positionTypes);
        }
    }

    private static synchronized Map<String, Integer> getPositionTypes() {
        // Returns a copy so the worker thread in startPreload can iterate it while onInitSuccess
        // replaces the contents.
        return new HashMap<>(sPositionTypes);
    }

    public static void startPreload() {
        // Config lookups and the per-position loop run on a ThreadUtil worker, not on the caller's
        // thread.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Integer> positionTypes = getPositionTypes();
                if (positionTypes != null && positionTypes.size() > 0) {
                    ADConfigV2 config = ADConfigManagerV2.getInstance().getChannelConfig();
                    // Without the channel config no appId can be resolved, so nothing is preloaded
                    // for any position.
                    if (config == null) {
                        Log.d("startPreload", "获取config fail");
                        return;
                    }
                    List<ChannelSlotIdConfigV2> slotIdConfig;
                    for (Map.Entry<String, Integer> entry : positionTypes.entrySet()) {
                        String position = entry.getKey();
                        Integer adType = entry.getValue();

                        if (TextUtils.isEmpty(position)) {
                            Log.d("startPreload", "注册的广告位  为空字符串：" + position);
                            continue;
                        }

                        ADDriftV2 adDrift = ADConfigManagerV2.getInstance().getADDriftV2(position, adType);
                        if (adDrift == null) {
                            Log.d("startPreload", "根据广告位获取的广告数据为空：" + position);
                            continue;
                        }

                        // The drift's configs are keyed by ad type, so a position registered under
                        // one type reads only that type's slots.
                        slotIdConfig = adDrift.getConfigs().get(adType);
                        if (slotIdConfig == null || slotIdConfig.size() <= 0) {
                            Log.d("startPreload", "根据广告位获取的channel 为空");
                            continue;
                        }

                        // A type with no registered manager is skipped after the slot checks, and
                        // no Params are built for it.
                        BaseADPreloadManager adPreload = sPreloadMap.get(adType);
                        if (adPreload != null) {
                            List<String> channelList = getPreloadChannel(slotIdConfig);
                            Log.v("ADPreloadManager", "获取的渠道数量数量:" + channelList);
                            // Order matters here: the manager gets the channel list first, then
                            // the Params, and only then onInitSuccess, which for the banner
                            // manager schedules the preload 1500 ms later.
                            adPreload.initPreload(channelList);

                            List<Param> params = getPreloadParam(adType, slotIdConfig, config);
                            adPreload.addPreloadParam(params);
                            adPreload.onInitSuccess();
                        }
                    }
                }
            }
        });
    }

    /**
     * Channel ids are de-duplicated in the order of the slots. Slots on
     * channels A, A and B give two entries. Channels that parse to an empty string are dropped.
     * Returns null for a null or empty slot list.
     */
    private static List<String> getPreloadChannel(List<ChannelSlotIdConfigV2> slotIdConfig) {
        List<String> channelList = null;
        if (slotIdConfig != null && slotIdConfig.size() > 0) {
            channelList = new ArrayList<>();
            Set<String> channelSet = new LinkedHashSet<>();
            for (ChannelSlotIdConfigV2 slotConfig : slotIdConfig) {
                String channel = ADConstant.parseChannel(slotConfig.getChannelId());
                if (!TextUtils.isEmpty(channel)) {
                    channelSet.add(channel);
                }
            }
            channelList.addAll(channelSet);
        }
        return channelList;
    }

    /**
     * Builds one Param per slot, not per channel. With adType 0, slots A/s1, A/s2 and B/s3 give
     * three Params with bannerId s1, s2 and s3 on channels A, A and B, while getPreloadChannel
     * gives [A, B]. Returns null if config is null or the slot list is null or empty.
     */
    private static List<Param> getPreloadParam(int adType, List<ChannelSlotIdConfigV2> slotIdConfig, ADConfigV2 config) {
        List<Param> paramList = null;
        if (config != null && slotIdConfig != null && slotIdConfig.size() > 0) {
            paramList = new ArrayList<>();
            for (ChannelSlotIdConfigV2 slotConfig : slotIdConfig) {
                Param param = new Param();
                param.channel = ADConstant.parseChannel(slotConfig.getChannelId());
                List<ChannelConfigV2> channelConfigs = config.getChannelConfigV2s();
                if (channelConfigs != null && channelConfigs.size() > 0) {
                    // The loop does not stop at a match, so if several channel configs share the
                    // slot's channel id, the last one's appId wins; with no match, appId is left
                    // unset here.
                    for (ChannelConfigV2 channel : channelConfigs) {
                        if (channel == null) {
                            continue;
                        }
                        if (channel.getChannelId() == (slotConfig.getChannelId())) {
                            param.appId = channel.getAppId();
                        }
                    }
                }

                // 0 banner, 1 interaction, 2 video, 3 reward video
                switch (adType) {
                    case 1:
                        param.setInteractId(slotConfig.getSlotId());
                        break;
                    case 0:
                        param.setBannerId(slotConfig.getSlotId());
                        break;

                    case 2:
                        param.setVideoId(slotConfig.getSlotId());
                        break;

                    case 3:
                        param.setRewardVideoId(slotConfig.getSlotId());
                        break;
                    // An unknown type still adds a Param carrying channel and appId but no slot
                    // id.
                    default:
                        break;
                }
                paramList.add(param);
            }
        }
        return paramList;
    }

    /**
     * Each lifecycle signal below is posted to the main handler, so managers receive it on the
     * main thread in posting order.
     */
    public static void onNetWorkConnect() {
        ADApi.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<Integer, BaseADPreloadManager> entry : sPreloadMap.entrySet()) {
                    if (entry == null || entry.getValue() == null) {
                        continue;
                    }
                    entry.getValue().onNetWorkConnect();
                }
            }
        });
    }

    public static void onForeground() {
        ADApi.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<Integer, BaseADPreloadManager> entry : sPreloadMap.entrySet()) {
                    if (entry == null || entry.getValue() == null) {
                        continue;
                    }
                    entry.getValue().onForeground();
                }
            }
        });
    }

    /**
     * Show, completion and load-error signals go only to the manager for adType; an unknown type
     * is dropped silently.
     */
    public static void onADShowComplete(final int adType) {
        ADApi.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                BaseADPreloadManager preloadManager = sPreloadMap.get(adType);
                if (preloadManager != null) {
                    preloadManager.onADShowComplete();
                }
            }
        });
    }

    public static void onADShow(final int adType) {
        ADApi.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                BaseADPreloadManager preloadManager = sPreloadMap.get(adType);
                if (preloadManager != null) {
                    preloadManager.onADShow();
                }
            }
        });
    }

    public static void onADLoadError(final int adType) {
        ADApi.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                BaseADPreloadManager preloadManager = sPreloadMap.get(adType);
                if (preloadManager != null) {
                    preloadManager.onADLoadError();
                }
            }
        });
    }

    /**
     * Read directly on the caller's thread, unlike the event methods. Returns 0 when no manager
     * handles adType.
     */
    public static int getCacheVideoSize(int adType) {
        BaseADPreloadManager preloadManager = sPreloadMap.get(adType);
        if (preloadManager != null) {
            return preloadManager.getCacheVideoSize();
        }
        return 0;
    }

    public static int getCacheSuccessVideoSize(int adType) {
        BaseADPreloadManager preloadManager = sPreloadMap.get(adType);
        if (preloadManager != null) {
            return preloadManager.getCacheSuccessVideoSize();
        }
        return 0;
    }

    /**
     * Returns null when adType has no manager.
     */
    public static List<String> getPreChannelOrder(int adType) {
        BaseADPreloadManager preloadManager = sPreloadMap.get(adType);
        if (preloadManager != null) {
            return preloadManager.getPreChannelOrder();
        }
        return null;
    }

    public static void addPreloadListener(final IPreloadListener listener) {
        ADApi.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Null listeners and ones already in the list are ignored, so registering twice
                // still gives one callback per event.
                if (listener != null && !sPreloadListener.contains(listener)) {
                    sPreloadListener.add(listener);
                }
            }
        });
    }

    /**
     * Called from a manager's load callback. Every listener receives the result, whatever ad type
     * it came from.
     */
    public static void onADLoadSuccess(final int adType, final String channel, final String slotId, final ADHandler handler) {
        ADApi.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                for (IPreloadListener listener : sPreloadListener) {
                    listener.onLoadSuccess(channel, adType, slotId, handler);
                }
            }
        });
    }

    /**
     * Mirrors onADLoadSuccess without a handler, for a failed load.
     */
    public static void onADLoadFail(final int adType, final String channel, final String slotId) {
        ADApi.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                for (IPreloadListener listener : sPreloadListener) {
                    listener.onLoadFail(channel, adType, slotId);
                }
            }
        });
    }
}
