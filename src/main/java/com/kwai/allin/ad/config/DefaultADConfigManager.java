/*
 * Holds the fallback ad setup the app supplies: a strategy and a list of default slots per
 * position. From that list it builds, on request, the channel list, the slot order of one position
 * and ad type, and a channel's banner position, each as a fresh object. The list's setter and
 * readers are synchronized on the single instance, so a reader never sees a config that is half
 * set. The two strategy getters read without locking.
 */
package com.kwai.allin.ad.config;

import com.kwai.allin.ad.ADConstant;
import com.kwai.allin.ad.Param;
import com.kwai.allin.ad.Position;
import com.kwai.allin.ad.config.model.ADConfigV2;
import com.kwai.allin.ad.config.model.ADDriftV2;
import com.kwai.allin.ad.config.model.ChannelConfigV2;
import com.kwai.allin.ad.config.model.ChannelSlotIdConfigV2;
import com.kwai.allin.ad.config.model.DefaultADSlotIds;
import com.kwai.allin.ad.config.model.DefaultADStrategy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's fallback config (ADApi.setDefaultADConfig), used while the servers give none.
 */
public class DefaultADConfigManager {

    private static final DefaultADConfigManager INSTANCE = new DefaultADConfigManager();
    /**
     * Starts with DefaultADStrategy's defaults and is replaced only by a non-null strategy, so it
     * is never null.
     */
    private DefaultADStrategy mStrategy = new DefaultADStrategy();
    private List<DefaultADSlotIds> mSlotIds = new ArrayList<>();

    public static DefaultADConfigManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setDefaultADConfig(DefaultADStrategy strategy, List<DefaultADSlotIds> slotIds) {
        if (strategy != null) {
            mStrategy = strategy;
        }
        // Copied so later changes to the caller's list don't reach this manager; a null list
        // clears the defaults.
        mSlotIds = slotIds != null ? new ArrayList<>(slotIds) : new ArrayList<DefaultADSlotIds>();
    }

    /** The channels and app ids of every default param, the first of a channel winning. */
    public synchronized ADConfigV2 getDefaultADConfigV2() {
        Map<String, ChannelConfigV2> channels = new LinkedHashMap<>();
        for (DefaultADSlotIds item : mSlotIds) {
            for (Param param : item.getParams()) {
                int id = ADConstant.mapToChannelId(param.getChannel());
                // Params whose channel does not map to an id above 0 are skipped. For a repeated
                // channel the first app id is kept, e.g. two params for one channel with app ids A
                // then B yield one entry with A.
                if (id > 0 && !channels.containsKey(param.getChannel())) {
                    ChannelConfigV2 config = new ChannelConfigV2();
                    config.setChannelId(id);
                    config.setAppId(param.getAppId());
                    channels.put(param.getChannel(), config);
                }
            }
        }
        ADConfigV2 config = new ADConfigV2();
        config.setChannelConfigV2s(new ArrayList<>(channels.values()));
        return config;
    }

    /** The default slots of a position for its ad type, in the order given; empty when none. */
    public synchronized ADDriftV2 getDefaultADDriftV2(String positionName, int adType) {
        ADDriftV2 drift = new ADDriftV2();
        List<ChannelSlotIdConfigV2> list = new ArrayList<>();
        for (DefaultADSlotIds item : mSlotIds) {
            // Only entries matching both the ad type and the position name contribute, and params
            // with a null or empty slot id for that type are left out.
            if (item.getAdType() == adType && item.getPositionName().equals(positionName)) {
                for (Param param : item.getParams()) {
                    String slotId = param.getSlotId(adType);
                    if (slotId != null && !slotId.isEmpty()) {
                        list.add(new ChannelSlotIdConfigV2(ADConstant.mapToChannelId(param.getChannel()), slotId));
                    }
                }
            }
        }
        // The list is stored under the ad type even when empty, so callers find the key with no
        // slots rather than no key.
        drift.getConfigs().put(adType, list);
        return drift;
    }

    /** Where the default params put a channel's banner; null when they don't say. */
    public synchronized Position getBannerPosition(String channel) {
        for (DefaultADSlotIds item : mSlotIds) {
            for (Param param : item.getParams()) {
                // The first param of the channel that sets a position wins, in list order; params
                // without a position are passed over.
                if (param.getBannerPosition() != null && channel.equals(param.getChannel())) {
                    return param.getBannerPosition();
                }
            }
        }
        return null;
    }

    public boolean disableCustomUI() {
        return mStrategy.isDisableCustomUI();
    }

    public long getLoadTimeout() {
        return mStrategy.getLoadTimeout();
    }
}
