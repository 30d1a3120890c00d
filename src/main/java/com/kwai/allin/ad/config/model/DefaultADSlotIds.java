package com.kwai.allin.ad.config.model;

import java.util.List;

import com.kwai.allin.ad.Param;

/**
 * The app's fallback slots of a position: its ad type and per channel a param with the slot id.
 */
public class DefaultADSlotIds {
    private final String positionName;
    private final int adType;
    private final List<Param> params;

    public DefaultADSlotIds(String positionName, int adType, List<Param> params) {
        this.positionName = positionName;
        this.adType = adType;
        this.params = params;
    }

    public String getPositionName() {
        return positionName;
    }

    public int getAdType() {
        return adType;
    }

    public List<Param> getParams() {
        return params;
    }
}
