package com.kwai.opensdk.allin.internal.manager;

import com.kwai.opensdk.allin.client.model.AdConfig;
import com.kwai.opensdk.allin.internal.task.ConfigTask;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Read side of the global config (game options) and the ad config that ConfigTask syncs.
 */
public class ConfigManager {

    /** The cached ad config; a fresh one is fetched in the background. */
    public static AdConfig getAdConfig() {
        return ConfigTask.fetchAdConfigAsync();
    }

    /** Fetches the ad config now (blocking) and returns it, or the cached one on failure. */
    public static AdConfig getAdConfigSync() {
        return ConfigTask.getAdConfig();
    }

    public static JSONObject getCommunicationOperator() {
        return ConfigTask.getCommunicationOperatorConfig();
    }

    public static Collection<String> getWechatPayBugOsVersion() {
        return ConfigTask.getPayUnsuitedOsList();
    }

    public static boolean isABTestEnable() {
        return ConfigTask.isAbtestEnabled();
    }

    public static boolean isCertActivityEnable() {
        return ConfigTask.isCertActivityEnabled();
    }

    public static boolean needIdentifierCollection() {
        return ConfigTask.isIdentifierCollectionEnabled();
    }

    /** Global config switch "need_following"; false when absent. */
    public static boolean needFollowing() {
        JSONObject config = globalConfig();
        return config != null && config.optBoolean("need_following", false);
    }

    /** Global config list "temp_scope"; null when absent or empty. */
    public static Collection<String> getTempScope() {
        JSONObject config = globalConfig();
        JSONArray array = config == null ? null : config.optJSONArray("temp_scope");
        if (array == null || array.length() == 0) {
            return null;
        }
        Collection<String> scopes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            scopes.add(array.optString(i));
        }
        return scopes;
    }

    private static JSONObject globalConfig() {
        try {
            String config = DataUtil.getGlobalConfig();
            return config == null || config.isEmpty() ? null : new JSONObject(config);
        } catch (Exception e) {
            return null;
        }
    }
}
