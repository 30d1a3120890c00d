/*
 * Holds the process-wide ad configuration: which ad channels to use and with which app id,
 * per-position drift configs, locally promoted ad configs, and the setup values given by the host
 * app. onSetup stores the SetupConfig, then a background task fetches the channel config and local
 * ad configs, starts preloading for the configured positions and triggers a config update. Channel
 * entries come from locally supplied params (onAddLocalParam) and from the server
 * (getChannelConfig). A server entry replaces a local one for the same channel. getNeedInitADParam
 * and initADs turn the merged list into init calls on channel implementations that are not yet
 * initialized.
 */
package com.kwai.allin.ad.config;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.kwai.allin.ad.ADApi;
import com.kwai.allin.ad.ADConstant;
import com.kwai.allin.ad.AdConfigManager;
import com.kwai.allin.ad.Param;
import com.kwai.allin.ad.base.AppUtil;
import com.kwai.allin.ad.base.IAD;
import com.kwai.allin.ad.config.model.ADConfigV2;
import com.kwai.allin.ad.config.model.ADDriftV2;
import com.kwai.allin.ad.config.model.ChannelConfigV2;
import com.kwai.allin.ad.config.model.LocalADConfig;
import com.kwai.allin.ad.config.model.SetupConfig;
import com.kwai.allin.ad.preload.ADPreloadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ADConfigManagerV2 {

    private static final String TAG = "ADConfigManagerV2";
    private static ADConfigManagerV2 sInstance;
    private SetupConfig mSetupConfig;

    /**
     * Cache keyed by position name. Only server results are stored, so a position that fell back
     * to a default is requested from the server again on the next call.
     */
    private Map<String, ADDriftV2> mPositionADDriftV2s = new HashMap<>();
    private ADConfigV2 mADConfigV2 = null;
    private List<LocalADConfig> mLocalADConfigs = new ArrayList<>();

    /**
     * Set after the first server attempt whether or not it succeeded, so getChannelConfig contacts
     * the server at most once for this instance.
     */
    private boolean mHasLoadAdConfig = false;
    /**
     * Set only when a non-null list was obtained, so a failed load is retried on the next
     * getLocalADConfig call.
     */
    private boolean mHasLoadLocalADConfig = false;

    /**
     * Changed only by increaseHasLoadLocalADTimes; this class never reads it for its own logic.
     */
    private int mHasLoadLocalADTimes = 0;

    private ADConfigManagerV2() {

    }

    public static ADConfigManagerV2 getInstance() {
        if (sInstance == null) {
            synchronized (ADConfigManagerV2.class) {
                if (sInstance == null) {
                    sInstance = new ADConfigManagerV2();
                }
            }
        }
        return sInstance;
    }


    /**
     * With no channel list yet, the params become the whole list. Otherwise only params for
     * channels not already listed are appended, so existing entries win. Example: the list holds
     * channel A and the params hold A and B, so only B is added.
     */
    public void onAddLocalParam(Map<String, Param> param) {
        if (param != null && param.size() > 0) {
            if (mADConfigV2 == null || mADConfigV2.getChannelConfigV2s() == null || mADConfigV2.getChannelConfigV2s().size() <= 0) {

                List<ChannelConfigV2> channelConfigV2s = mapToChannelConfig(param, null);
                if (mADConfigV2 == null) {
                    mADConfigV2 = new ADConfigV2();
                }
                mADConfigV2.setChannelConfigV2s(channelConfigV2s);
                return;
            }

            List<ChannelConfigV2> channelConfigV2s = mADConfigV2.getChannelConfigV2s();
            List<String> needDeleteChannel = new ArrayList<>();
            for (ChannelConfigV2 item : channelConfigV2s) {
                String channelKey = ADConstant.parseChannel(item.getChannelId());
                if (item != null && param.containsKey(channelKey)) {
                    needDeleteChannel.add(channelKey);
                }
            }

            List<ChannelConfigV2> needAddChannelConfig = mapToChannelConfig(param, needDeleteChannel);
            channelConfigV2s.addAll(needAddChannelConfig);
            mADConfigV2.setChannelConfigV2s(channelConfigV2s);
        }
    }

    /**
     * Works on a copy so the caller's map is untouched. Builds one ChannelConfigV2 per remaining
     * param; params with an empty app id are dropped.
     */
    private List<ChannelConfigV2> mapToChannelConfig(Map<String, Param> param, List<String> needDeleteChannel) {
        List<ChannelConfigV2> channelConfigV2s = new ArrayList<>();
        Map<String, Param> paramMapCopy = new HashMap<>(param);
        if (needDeleteChannel != null && needDeleteChannel.size() > 0) {
            for (String item : needDeleteChannel) {
                paramMapCopy.remove(item);
            }
        }

        for (Map.Entry<String, Param> item : paramMapCopy.entrySet()) {
            String channelName = item.getKey();
            Param channelAppId = item.getValue();
            if (!TextUtils.isEmpty(channelAppId.getAppId())) {
                ChannelConfigV2 configV2 = new ChannelConfigV2();
                configV2.setChannelId(ADConstant.mapToChannelId(channelName));
                configV2.setAppId(channelAppId.getAppId());
                channelConfigV2s.add(configV2);
            }
        }
        return channelConfigV2s;
    }

    public void onSetup(SetupConfig setupConfig) {
        mSetupConfig = setupConfig;
        // Copied now so the background task preloads the positions as they were at setup time.
        final Map<String, Integer> positions = new HashMap<>(mSetupConfig.getPositions());

        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                // The channel and local configs are fetched with blocking calls first, so
                // preloading and the config update start only after both loads have been
                // attempted.
                ADConfigManagerV2.this.getChannelConfig();
                ADConfigManagerV2.this.getLocalADConfig();
                ADPreloadManager.onInitSuccess(positions);
                AdConfigManager.getInstance().updateConfigSync();
            }
        });
    }

    /**
     * When a list already exists, server entries with a non-empty app id overwrite same-channel
     * entries in the map keyed by channel name, and local-only channels stay. The list is then
     * rebuilt from the map values, so its order follows the map. If no non-empty list results,
     * DefaultADConfigManager's default config is returned.
     */
    public ADConfigV2 getChannelConfig() {
        if (!mHasLoadAdConfig) {

            ADConfigV2 adConfigV2 = ConfigHttpRequestManager.getChannelConfigFromServer();
            if (adConfigV2 != null) {
                if (mADConfigV2 == null || mADConfigV2.getChannelConfigV2s() == null || mADConfigV2.getChannelConfigV2s().size() <= 0) {

                    mADConfigV2 = adConfigV2;
                } else {
                    Map<String, ChannelConfigV2> oldChannelConfig = mADConfigV2.getChannelConfigV2();
                    List<ChannelConfigV2> newChannelConfig = adConfigV2.getChannelConfigV2s();
                    for (ChannelConfigV2 item : newChannelConfig) {
                        if (!TextUtils.isEmpty(item.getAppId())) {
                            oldChannelConfig.put(ADConstant.parseChannel(item.getChannelId()), item);
                        }
                    }
                    mADConfigV2.setChannelConfigV2s(new ArrayList<>(oldChannelConfig.values()));
                }
            }
            mHasLoadAdConfig = true;
        }

        if (mADConfigV2 != null && mADConfigV2.getChannelConfigV2s() != null && mADConfigV2.getChannelConfigV2s().size() > 0) {

            return mADConfigV2;
        }

        return DefaultADConfigManager.getInstance().getDefaultADConfigV2();
    }

    /**
     * Returns null when there is no channel list. Otherwise returns a map, possibly empty, from
     * channel name to a Param carrying only the app id. Channels with no registered implementation
     * or already initialized are skipped.
     */
    public Map<String, Param> getNeedInitADParam() {
        ADConfigV2 adConfigV2 = getChannelConfig();
        if (adConfigV2 != null) {
            List<ChannelConfigV2> channelConfigs = adConfigV2.getChannelConfigV2s();
            if (channelConfigs != null && channelConfigs.size() > 0) {
                Map<String, Param> map = new HashMap<>();
                for (ChannelConfigV2 item : channelConfigs) {
                    IAD iad = ADApi.getApi().getAllChannelImpl().get(ADConstant.parseChannel(item.getChannelId()));
                    if (iad != null) {
                        if (iad.isInit()) {
                            continue;
                        }

                        Param param = new Param();
                        param.appId = item.getAppId();
                        map.put(ADConstant.parseChannel(item.getChannelId()), param);
                    }
                }
                return map;
            }
        }
        return null;
    }

    /**
     * Each Param goes to the implementation registered under the same channel name; names without
     * an implementation are ignored.
     */
    public void initADs(Map<String, Param> needInitAdParams) {
        if (needInitAdParams != null && needInitAdParams.size() > 0) {
            for (Map.Entry<String, Param> item : needInitAdParams.entrySet()) {
                IAD iad = ADApi.getApi().getAllChannelImpl().get(item.getKey());
                if (iad != null) {
                    iad.initParam(item.getValue());
                }
            }
        }
    }

    /**
     * Lookup order: the in-memory cache, then the server (which itself falls back to a stored
     * copy), then the default for position and ad type. A null or empty name is cached and
     * requested as "", but the default receives the original positionName.
     */
    public ADDriftV2 getADDriftV2(String positionName, int adType) {
        ADDriftV2 adDriftV2 = null;
        String realPositionName = !TextUtils.isEmpty(positionName) ? positionName : "";
        if (mPositionADDriftV2s.get(realPositionName) != null) {

            adDriftV2 = mPositionADDriftV2s.get(realPositionName);
        } else {
            adDriftV2 = ConfigHttpRequestManager.getADDriftFromServer(realPositionName);
            if (adDriftV2 != null) {

                mPositionADDriftV2s.put(realPositionName, adDriftV2);
            } else {
                adDriftV2 = DefaultADConfigManager.getInstance().getDefaultADDriftV2(positionName, adType);
            }
        }
        return adDriftV2;
    }

    /**
     * Returns null rather than an empty list when both the server and the stored copy fail; a
     * cached list is returned without any request.
     */
    public List<LocalADConfig> getLocalADConfig() {
        if (mHasLoadLocalADConfig) {
            return mLocalADConfigs;
        } else {
            List<LocalADConfig> localADConfigs = ConfigHttpRequestManager.getLocalADConfigsFromServer();
            if (localADConfigs != null) {
                mHasLoadLocalADConfig = true;
                mLocalADConfigs = localADConfigs;
                return mLocalADConfigs;
            } else {
                return null;
            }
        }
    }

    public String getAppId() {
        return mSetupConfig != null ? mSetupConfig.getAppId() : "";
    }

    public String getChannel() {
        return mSetupConfig != null ? mSetupConfig.getChannel() : "";
    }

    public String getDistributionChannels() {
        return mSetupConfig != null ? mSetupConfig.getDistributionChannels() : "";
    }

    /**
     * Example: with positions {"splash":1}, "splash" gives 1 and "reward" gives -1. It also gives
     * -1 before onSetup.
     */
    public int getADType(String positionName) {
        if (mSetupConfig != null) {
            Map<String, Integer> positions = mSetupConfig.getPositions();
            if (positions != null && positions.size() > 0 && positions.containsKey(positionName)) {
                return positions.get(positionName);
            }
        }
        return -1;
    }

    public boolean isTestEnv() {
        return mSetupConfig != null ? mSetupConfig.isTestEnv() : false;
    }

    /**
     * A non-empty device id from the setup config wins; otherwise it comes from the Android ID via
     * AppUtil.
     */
    public String getDeviceId() {
        if (mSetupConfig != null && !TextUtils.isEmpty(mSetupConfig.getDeviceId())) {
            return mSetupConfig.getDeviceId();
        }
        return AppUtil.getAndroidIdAsDeviceId(ADApi.getApi().getContext());
    }

    public int getHasLoadLocalADTimes() {
        return mHasLoadLocalADTimes;
    }

    public void increaseHasLoadLocalADTimes() {
        mHasLoadLocalADTimes++;
    }

    public SetupConfig getSetupConfig() {
        return mSetupConfig;
    }

    /**
     * Reverse of getADType: returns the first position whose type equals adType, in map iteration
     * order, so when types repeat the chosen name is not fixed. Returns "" when nothing matches.
     */
    public String getPosition(int adType) {
        if (mSetupConfig != null && mSetupConfig.getPositions() != null && mSetupConfig.getPositions().size() > 0) {
            Map<String, Integer> positions = mSetupConfig.getPositions();
            for (Map.Entry<String, Integer> item : positions.entrySet()) {
                if (adType == item.getValue()) {
                    return item.getKey();
                }
            }
        }
        return "";
    }
}
