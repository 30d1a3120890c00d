/*
 * Parses a position's per-type slot lists from the configs object of the reply, keyed by ad type
 * number; without a configs object the map stays empty.
 */
package com.kwai.allin.ad.config.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The slots of a position per ad type, in priority order:
 * {"result":1,"configs":{"3":[{"channel_id":N,"slot_id":"..."}]}}.
 */
public class ADDriftV2 {
    private final Map<Integer, List<ChannelSlotIdConfigV2>> configs = new HashMap<>();

    public ADDriftV2() {
    }

    public ADDriftV2(JSONObject json) {
        JSONObject object = json.optJSONObject("configs");
        if (object == null) {
            return;
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray array = object.optJSONArray(key);
            List<ChannelSlotIdConfigV2> list = new ArrayList<>();
            // A key whose value is not an array still gets an empty list, which is stored below.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    list.add(new ChannelSlotIdConfigV2(item));
                }
            }
            try {
                // Keys that are not integers, e.g. "video", are dropped with their list, so the
                // map holds only numeric ad types.
                configs.put(Integer.parseInt(key), list);
            } catch (NumberFormatException ignore) {
            }
        }
    }

    public Map<Integer, List<ChannelSlotIdConfigV2>> getConfigs() {
        return configs;
    }
}
