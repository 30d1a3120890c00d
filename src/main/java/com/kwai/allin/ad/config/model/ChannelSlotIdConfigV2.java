/*
 * Immutable pairing of a channel id with one of its slot ids, read from a config entry or built
 * from the defaults.
 */
package com.kwai.allin.ad.config.model;

import org.json.JSONObject;

/**
 * A slot of a channel: {"channel_id":N,"slot_id":"..."}.
 */
public class ChannelSlotIdConfigV2 {
    private final int channelId;
    private final String slotId;

    public ChannelSlotIdConfigV2(int channelId, String slotId) {
        this.channelId = channelId;
        this.slotId = slotId;
    }

    ChannelSlotIdConfigV2(JSONObject json) {
        // Missing fields become channel 0 and slot "" instead of failing the parse.
        this(json.optInt("channel_id"), json.optString("slot_id"));
    }

    public int getChannelId() {
        return channelId;
    }

    public String getSlotId() {
        return slotId;
    }
}
