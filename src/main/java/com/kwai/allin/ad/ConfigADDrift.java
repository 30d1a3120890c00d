package com.kwai.allin.ad;

import org.json.JSONObject;

/**
 * The host SDK's drift for one ad type (v1 config).
 */
public class ConfigADDrift {
    public final int type;
    public final JSONObject drift;

    public ConfigADDrift(int type, JSONObject drift) {
        this.type = type;
        this.drift = drift;
    }
}
