package com.kwai.allin.ad;

import java.util.ArrayList;
import java.util.List;

/**
 * The host SDK's ad config (v1): the default channel, the channel priority and the drifts.
 */
public class ConfigChannel {
    public String defChannel;
    public List<String> defaultList;
    private List<ConfigADDrift> adDrifts = new ArrayList<>();

    public void setAdDrifts(List<ConfigADDrift> adDrifts) {
        this.adDrifts = adDrifts;
    }
}
