package com.kwai.opensdk.allin.client.model;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Ad config from the server: the ad product, the ad types by priority, and per-type drift
 * settings.
 */
public class AdConfig {
    public int type;
    public List<Integer> types;
    public Map<Integer, JSONObject> adDrifts;
}
