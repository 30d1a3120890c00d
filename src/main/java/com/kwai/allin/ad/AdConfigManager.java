package com.kwai.allin.ad;

/**
 * Holds the v1 ad config the host SDK supplies through its listener.
 */
public class AdConfigManager {

    public interface ConfigChangeListener {
        ConfigChannel updateConfig(boolean byNetwork);
    }

    private static final AdConfigManager INSTANCE = new AdConfigManager();
    private ConfigChangeListener mListener;
    private volatile ConfigChannel mConfig;

    public static AdConfigManager getInstance() {
        return INSTANCE;
    }

    public void registerListener(ConfigChangeListener listener) {
        mListener = listener;
    }

    /** Asks the listener for the config from the network, blocking; keeps the last one it gave. */
    public void updateConfigSync() {
        ConfigChangeListener listener = mListener;
        if (listener != null) {
            ConfigChannel config = listener.updateConfig(true);
            if (config != null) {
                mConfig = config;
            }
        }
    }

    public ConfigChannel getConfig() {
        return mConfig;
    }
}
