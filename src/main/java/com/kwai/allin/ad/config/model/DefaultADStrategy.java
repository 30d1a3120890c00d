package com.kwai.allin.ad.config.model;

/**
 * Options of the ad SDK: whether its own views (loading view) are off, and how long a show
 * request waits for a load before it times out.
 */
public class DefaultADStrategy {
    private final boolean disableCustomUI = false;
    private final long loadTimeout = 10000;

    public DefaultADStrategy() {
    }

    public boolean isDisableCustomUI() {
        return disableCustomUI;
    }

    public long getLoadTimeout() {
        return loadTimeout;
    }
}
