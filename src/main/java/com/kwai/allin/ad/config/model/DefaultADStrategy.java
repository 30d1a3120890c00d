package com.kwai.allin.ad.config.model;

/**
 * Options of the ad SDK: whether its own views (loading view) are off, and how long a show
 * request waits for a load before it times out.
 */
public class DefaultADStrategy {
    private boolean disableCustomUI;
    private long loadTimeout = 10000;

    public DefaultADStrategy() {
    }

    public boolean isDisableCustomUI() {
        return disableCustomUI;
    }

    public void setDisableCustomUI(boolean disableCustomUI) {
        this.disableCustomUI = disableCustomUI;
    }

    public long getLoadTimeout() {
        return loadTimeout;
    }

    public void setLoadTimeout(long loadTimeout) {
        this.loadTimeout = loadTimeout;
    }
}
