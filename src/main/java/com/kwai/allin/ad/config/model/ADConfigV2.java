/*
 * Parses the app's channel list from the config reply and can map it by channel name. Array
 * entries that are not objects are skipped, and a missing channels array leaves the list empty.
 */
package com.kwai.allin.ad.config.model;

import com.kwai.allin.ad.ADConstant;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The channels of the app: {"result":1,"channels":[{"channel_id":N,"app_id":"..."}]}.
 */
public class ADConfigV2 {
    private List<ChannelConfigV2> channelConfigV2s = new ArrayList<>();

    public ADConfigV2() {
    }

    public ADConfigV2(JSONObject json) {
        JSONArray array = json.optJSONArray("channels");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                channelConfigV2s.add(new ChannelConfigV2(item));
            }
        }
    }

    public List<ChannelConfigV2> getChannelConfigV2s() {
        return channelConfigV2s;
    }

    public void setChannelConfigV2s(List<ChannelConfigV2> channelConfigV2s) {
        this.channelConfigV2s = channelConfigV2s;
    }

    /** A new map of the channels by channel name, in list order. */
    public Map<String, ChannelConfigV2> getChannelConfigV2() {
        Map<String, ChannelConfigV2> map = new LinkedHashMap<>();
        if (channelConfigV2s != null) {
            for (ChannelConfigV2 item : channelConfigV2s) {
                // Channels that parseChannel maps to the same name overwrite each other, so the
                // later one in the list wins; a null list gives an empty map.
                map.put(ADConstant.parseChannel(item.getChannelId()), item);
            }
        }
        return map;
    }
}
