/*
 * Immutable carrier of the host's setup values, set once in the constructor and read only through
 * getters.
 */
package com.kwai.allin.ad.config.model;

import java.util.Map;

/**
 * What the host gives at setup: app id, channel, market, environment, device id and the positions
 * with their ad types.
 */
public class SetupConfig {
    private final String appId;
    private final String channel;
    private final String distributionChannels;
    private final boolean isTestEnv;
    private final String deviceId;
    /**
     * Position names mapped to their ad types; the map is stored as given, not copied, so later
     * changes by the caller show through.
     */
    private final Map<String, Integer> positions;

    public SetupConfig(String appId, String channel, String distributionChannels, boolean isTestEnv,
                       String deviceId, Map<String, Integer> positions) {
        this.appId = appId;
        this.channel = channel;
        this.distributionChannels = distributionChannels;
        this.isTestEnv = isTestEnv;
        this.deviceId = deviceId;
        this.positions = positions;
    }

    public String getAppId() {
        return appId;
    }

    public String getChannel() {
        return channel;
    }

    public String getDistributionChannels() {
        return distributionChannels;
    }

    public boolean isTestEnv() {
        return isTestEnv;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Map<String, Integer> getPositions() {
        return positions;
    }
}
