/*
 * Keeps A/B test configuration in sync between the server, SharedPreferences caches and an ordered
 * chain of DataStore processors, driven by task lifecycle callbacks. Server fetches run only when
 * ConfigManager reports A/B testing enabled. A successful payload with result 1 is cached under
 * both a global key and a per-game key before being applied. applyConfig routes each entry to the
 * first store whose supportsType accepts its policy, using a put variant chosen by where the JSON
 * came from. Reads go through getConfigValue, which asks the stores in the same order, or
 * getLocalConfigValue, which parses the global cache directly.
 */
package com.kwai.opensdk.allin.internal.task;

import android.text.TextUtils;

import com.kwai.opensdk.allin.client.ABConfigClient;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.storage.ABConfigStore;
import com.kwai.opensdk.allin.internal.storage.DataStore;
import com.kwai.opensdk.allin.internal.storage.MemoryStore;
import com.kwai.opensdk.allin.internal.storage.SessionStore;
import com.kwai.opensdk.allin.internal.storage.TaskStore;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ABConfigManager extends TaskDespatchManager.Task {

    private static ABConfigManager sInstance = new ABConfigManager();
    /**
     * Order matters: both applyConfig and getConfigValue stop at the first matching store, so
     * ABConfigStore takes priority over TaskStore, then SessionStore, then MemoryStore.
     */
    List<DataStore> processers;

    private ABConfigManager() {
        processers = new ArrayList<>();
        processers.add(new ABConfigStore());
        processers.add(new TaskStore());
        processers.add(new SessionStore());
        processers.add(new MemoryStore());
    }

    public static ABConfigManager getInstance() {
        return sInstance;
    }

    private static final String TAG = "ABConfigManager";

    private void loadLocalConfig() {
        // Source 1 marks this as the global cache, so values are stored through put rather than
        // the change-notifying path.
        String config = DataUtil.getSPValue("PF_KET_AB_TEST_GLOABL_CONFIG");
        if (!TextUtils.isEmpty(config)) {
            try {
                JSONObject jsonObject = new JSONObject(config);
                applyConfig(jsonObject, 1);
            } catch (Exception e) {
                Flog.e(TAG, e.getMessage());
            }
        }
    }

    private void loadGameConfig() {
        // The key is built from the current game id, e.g. game id 123 gives "AB_123"; a null game
        // id formats as "AB_null".
        String config = DataUtil.getSPValue(String.format("AB_%s", AllInSDKClient.getGameId()));
        if (!TextUtils.isEmpty(config)) {
            try {
                JSONObject jsonObject = new JSONObject(config);
                applyConfig(jsonObject, 2);
            } catch (Exception e) {
                Flog.e(TAG, e.getMessage());
            }
        }
    }

    private void loadConfigFromServer() {
        // With A/B testing disabled nothing is requested and the stores keep their current
        // contents.
        if (ConfigManager.isABTestEnable()) {
            Map<String, String> params = new HashMap<>();
            String app_id = (String) GlobalData.getProperties().get("kwai_app_id");
            params.put("app_id", app_id);
            // game_id and game_token are sent only when non-empty, so before login the request
            // carries just app_id.
            if (!TextUtils.isEmpty(AllInSDKClient.getGameId())) {
                params.put("game_id", AllInSDKClient.getGameId());
            }
            if (!TextUtils.isEmpty(AllInSDKClient.getGameToken())) {
                params.put("game_token", AllInSDKClient.getGameToken());
            }

            String url = OkHttpManager.buildUrl(Constant.getABUrl(), params);
            Request.Builder requestBuider = OkHttpManager.getDefaultRequestBuild()
                    .get().url(url);
            try {
                OkHttpClient client = OkHttpManager.getOkHttpClient(null);
                Call call = client.newCall(requestBuider.build());
                // execute() blocks until the response arrives, so this method must be invoked off
                // the main thread.
                Response response = call.execute();
                String content = null;
                if (response != null && response.isSuccessful()) {
                    content = response.body().string();
                } else {
                    if (response != null) {
                        Flog.e(TAG, "拉取配置失败:" + response.code() + "  " + response.message());
                        response.close();
                    }
                }
                // A failed or empty response leaves content null, so neither cache is overwritten
                // and the last good config stays in effect.
                if (!TextUtils.isEmpty(content)) {
                    JSONObject json = new JSONObject(content);
                    // Only result 1 is cached. The same body goes under both keys so that a cold
                    // start (global key) and a login (per-game key) can replay it without the
                    // network.
                    if (json.optInt("result") == 1) {
                        DataUtil.saveSPValue(String.format("AB_%s", AllInSDKClient.getGameId()), content);
                        DataUtil.saveSPValue("PF_KET_AB_TEST_GLOABL_CONFIG", content);
                        // Source 0 uses putWithChangeNotify, so only values fresh from the server
                        // trigger change notifications.
                        applyConfig(json, 0);
                    }


                }

            } catch (Exception e) {
                Flog.e(TAG, e.getMessage());
                Flog.logException(e);
            }
        }
    }

    /**
     * Clearing runs on the background pool, so a read right after onLogout may still see old
     * values. A store whose clear throws is skipped without stopping the others.
     */
    private void clearProcessers() {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                for (DataStore store : processers) {
                    try {
                        store.clear();
                    } catch (Exception e) {
                    }
                }
            }
        });

    }

    @Override
    public void onAppStartMainProcess() {
        Flog.v(TAG, " onAppStartMainProcess ,so loadConfig from local");
        loadLocalConfig();

    }

    @Override
    public void onForegroundDelay20SecondMainProcess() {
        Flog.v(TAG, " onForegroundDelay20SecondMainProcess ,so loadConfig from server");
        loadConfigFromServer();

    }

    @Override
    public void onLoginSuccess() {
        Flog.v(TAG, " onLoginSuccess ,so loadConfig from server then load server local");
        loadConfigFromServer();
        // The blocking server fetch runs first, so on success the per-game cache it just wrote is
        // what loadGameConfig then re-applies silently.
        loadGameConfig();
    }

    @Override
    public void onLogout() {
        Flog.v(TAG, " onLogout ,so logoff");
        clearProcessers();
    }

    @Override
    public void onNetworkConnectMainProcess() {
        Flog.v(TAG, " onNetworkConnectMaiProcess ,so loadConfig from server");
        loadConfigFromServer();
    }

    /**
     * Reads straight from the global cache, bypassing the stores and the ABConfigClient enable
     * flag. Returns null for an empty key, a missing cache or a policy mismatch.
     */
    public Object getLocalConfigValue(String key, int policy) {
        Object value = null;
        if (TextUtils.isEmpty(key)) return value;
        String config = DataUtil.getSPValue("PF_KET_AB_TEST_GLOABL_CONFIG");
        if (!TextUtils.isEmpty(config)) {
            try {
                JSONObject jsonObject = new JSONObject(config);
                value = findConfigValue(key, policy, jsonObject);
            } catch (Exception e) {
                Flog.e(TAG, e.getMessage());
            }
        }

        return value;
    }

    // source: 0 = fresh from the server, 1 = global local cache, 2 = per-game local cache
    private void applyConfig(JSONObject json, int source) {
        // A payload whose result is not 1 is ignored entirely, matching the check made before
        // caching.
        if (json == null || json.optInt("result") != 1) {
            return;
        }
        try {
            JSONObject object = json.getJSONObject("config");
            if (object != null) {
                Iterator<String> iterator = object.keys();
                String key;
                while (iterator.hasNext()) {
                    key = iterator.next();
                    // getJSONObject throws if an entry is not an object, which abandons the
                    // remaining entries through the outer catch; entries already applied stay
                    // applied.
                    JSONObject configObject = object.getJSONObject(key);
                    Object value = configObject.opt("value");
                    int policy = configObject.optInt("policy");
                    for (DataStore store : processers) {
                        // Example: an entry with policy 2 goes to the first store in processers
                        // that supports 2, and the break stops later stores from also receiving
                        // it. An entry that no store supports is dropped.
                        if (store.supportsType(policy)) {
                            if (source == 0) {
                                store.putWithChangeNotify(key, value);
                            } else if (source == 1) {
                                store.put(key, value);
                            } else if (source == 2) {
                                store.putSilently(key, value);
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Flog.e(TAG, e.getMessage());
        }
    }

    /**
     * Scans the keys for an exact match. The value counts only if its policy equals the requested
     * one, so asking for key "x" with policy 1 when the entry says policy 2 yields null.
     */
    private Object findConfigValue(String key, int policy, JSONObject json) {
        Object value = null;
        if (json == null || json.optInt("result") != 1 || TextUtils.isEmpty(key)) {
            return value;
        }
        try {
            JSONObject object = json.getJSONObject("config");
            if (object != null) {
                Iterator<String> iterator = object.keys();
                String tKey;
                while (iterator.hasNext()) {
                    tKey = iterator.next();
                    if (key.equals(tKey)) {
                        JSONObject configObject = object.getJSONObject(tKey);
                        value = configObject.opt("value");
                        int configPolicy = configObject.optInt("policy");
                        if (configPolicy != policy) {
                            value = null;
                        }
                        break;
                    }
                }
            }

        } catch (Exception e) {
            Flog.e(TAG, e.getMessage());
        }
        return value;
    }

    public Object getConfigValue(String key) {
        // When the client is disabled every key reads as null, whatever the stores hold.
        boolean isEnable = ABConfigClient.getInstance().isEnable();
        if (isEnable) {
            for (DataStore store : processers) {
                // The first store with a non-null value wins, so a key held by several stores
                // resolves to the earliest one in processers.
                if (store.get(key) != null) {
                    return store.get(key);
                }
            }
            return null;
        }
        return null;
    }
}
