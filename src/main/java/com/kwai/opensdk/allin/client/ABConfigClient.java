package com.kwai.opensdk.allin.client;

import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.task.ABConfigManager;

import java.util.List;

/**
 * A/B config for the game: values the server assigns (abtest/client_conf), enabled by the global
 * config switch abtest_enable. A change listener hears the keys whose new value takes effect at
 * once.
 */
public class ABConfigClient {
    private static final ABConfigClient instance = new ABConfigClient();
    private ChangeListener changeListener;

    public interface ChangeListener {
        void addEffectiveImmediatelyKey(List<String> keys);
    }

    public static ABConfigClient getInstance() {
        return instance;
    }

    public boolean isEnable() {
        return ConfigManager.isABTestEnable();
    }

    /** The value for the key, or null when A/B config is disabled or the key is unknown. */
    public Object getValue(String key) {
        return ABConfigManager.getInstance().getConfigValue(key);
    }

    public void setChangeListener(ChangeListener listener) {
        changeListener = listener;
    }

    public ChangeListener getChangeListener() {
        return changeListener;
    }
}
