/*
 * Pairs one channel id with its app id, read from a config entry or set by hand when the defaults
 * are built.
 */
package com.kwai.allin.ad.config.model;

import org.json.JSONObject;

/**
 * A channel and its app id: {"channel_id":N,"app_id":"..."}.
 */
public class ChannelConfigV2 {
    private int channelId;
    private String appId;

    public ChannelConfigV2() {
    }

    ChannelConfigV2(JSONObject json) {
        // optInt gives 0 and optString gives "" for a missing field, so a partial entry still
        // parses.
        channelId = json.optInt("channel_id");
        appId = json.optString("app_id");
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
