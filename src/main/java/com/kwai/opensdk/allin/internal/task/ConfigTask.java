/*
 * Keeps two server-side configurations: a global option config stored as raw JSON text through
 * DataUtil, and an ad config held in a static field. On main-process start both are fetched,
 * global first. A global response is stored and announced to TaskDespatchManager only when its
 * result field is 1, and the ad config is replaced only by a successful response that parses. The
 * feature getters re-parse the stored text on every call. They fall back to false, 0, an empty
 * string or null when nothing is stored, the text is not valid JSON, or the key is absent.
 */
package com.kwai.opensdk.allin.internal.task;

import android.text.TextUtils;

import com.kwai.common.permission.PermissionRemindManager;
import com.kwai.common.permission.model.PermissionModel;
import com.kwai.opensdk.allin.client.model.AdConfig;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigTask extends TaskDespatchManager.Task {

    /**
     * Latest successfully parsed ad config: null until the first success, and left unchanged by
     * any failed fetch.
     */
    private static AdConfig adConfig;

    public static boolean isAutoShareBackPasteEnabled() {
        JSONObject config = getGlobalConfigJson();
        if (config != null) {
            return config.optBoolean("enable_auto_share_back_paste", false);
        }
        return false;
    }

    /**
     * Returns the value held when the background refresh is scheduled, normally an earlier fetch's
     * result, or null if none has succeeded yet.
     */
    public static AdConfig fetchAdConfigAsync() {

        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                fetchAdConfig();
            }
        });

        return adConfig;
    }

    /**
     * Runs the request on the calling thread and blocks until it ends. On any failure the
     * previously held config, possibly null, is returned.
     */
    public static AdConfig getAdConfig() {
        fetchAdConfig();
        return adConfig;
    }

    public static JSONObject getCommunicationOperatorConfig() {
        JSONObject config = getGlobalConfigJson();
        if (config != null) {
            try {
                // optJSONObject yields null when the key is missing or its value is not an object.
                return config.optJSONObject("communication_operator");
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Parses the stored text afresh on each call; a parse failure is logged and treated like no
     * config.
     */
    private static JSONObject getGlobalConfigJson() {
        final String globalConfig = DataUtil.getGlobalConfig();
        if (!TextUtils.isEmpty(globalConfig)) {
            try {
                return new JSONObject(globalConfig);
            } catch (Exception e) {
                Flog.e("ConfigTask", e.getMessage());
            }
        }
        return null;
    }

    public static String getShareBackPasteUrl() {
        JSONObject config = getGlobalConfigJson();
        if (config != null) {
            return config.optString("share_back_paste_url", "");
        }
        return "";
    }

    public static int getLiveMode() {
        JSONObject config = getGlobalConfigJson();
        if (config != null) {
            return config.optInt("live_mode", 0);
        }
        return 0;
    }

    public static Collection<String> getPayUnsuitedOsList() {
        JSONObject config = getGlobalConfigJson();
        if (config != null) {
            // Example: "a,b" gives [a, b], and "a,,b" keeps an empty entry. "," splits into no
            // entries and so returns null, as does a missing or empty key.
            final String payUnsuitedOs = config.optString("pay_unsuited_os");
            if (!TextUtils.isEmpty(payUnsuitedOs)) {
                Collection<String> osList = new CopyOnWriteArrayList<>();
                String[] osArray = payUnsuitedOs.split(",");
                if (osArray != null && osArray.length > 0) {
                    for (String os : osArray) {
                        osList.add(os);
                    }
                    return osList;
                }
            }
        }
        return null;
    }

    public static boolean isAbtestEnabled() {
        JSONObject config = getGlobalConfigJson();
        if (config != null) {
            return config.optBoolean("abtest_enable", false);
        }
        return false;
    }

    public static boolean isCertActivityEnabled() {
        JSONObject config = getGlobalConfigJson();
        if (config != null) {
            // Even without an explicit default, optBoolean yields false when the key is missing or
            // not boolean-like.
            return config.optBoolean("enable_cert_activity");
        }
        return false;
    }

    public static boolean isFeedbackEnabled() {
        JSONObject config = getGlobalConfigJson();
        if (config != null) {
            return config.optBoolean("feedback_enable", false);
        }
        return false;
    }

    public static boolean isHardwareDecodingEnabled() {
        JSONObject config = getGlobalConfigJson();
        if (config != null) {
            return config.optBoolean("hardware_decoding", false);
        }
        return false;
    }

    public static boolean isIdentifierCollectionEnabled() {
        JSONObject config = getGlobalConfigJson();
        if (config != null) {
            return config.optBoolean("identifier_collection", false);
        }
        return false;
    }

    private static void syncGlobalConfig() {
        final String kwaiAppId = (String) GlobalData.getProperties().get("kwai_app_id");
        // Returns silently without an app id or a network connection, so any earlier stored config
        // stays in use.
        if (TextUtils.isEmpty(kwaiAppId) || !NetworkUtil.hasNetwork(GlobalData.getContext())) {
            return;
        }
        final String url = Constant.getOptionConfigUrl() + "app_id=" + GlobalData.getProperties().get("kwai_app_id");
        final Request.Builder builder = OkHttpManager.getDefaultRequestBuild().get().url(url);
        try {
            // execute() blocks the current thread until the response arrives or fails.
            Response response = OkHttpManager.getOkHttpClient(null).newCall(builder.build()).execute();
            if (response == null || !response.isSuccessful()) {
                Flog.e("ConfigTask", "sync config fail " + (response != null ? response.message() : ""));
                if (response != null) response.close();
                return;
            }

            String resp = response.body().string();
            if (!TextUtils.isEmpty(resp)) {
                JSONObject jsonObject = new JSONObject(resp);
                // The whole response text is stored, not a nested field, so the getters read their
                // keys from its top level. A result other than 1 leaves the stored config
                // untouched.
                if (jsonObject.optInt("result") == 1) {
                    Flog.e("ConfigTask", "sync config success ");
                    DataUtil.setGloablConfig(resp);
                    TaskDespatchManager.onConfigSync();
                    // privacy_remind is read now but applied only when the permission info request
                    // calls back.
                    final boolean privacyRemind = jsonObject.optBoolean("privacy_remind", false);
                    PermissionRemindManager.getInstance().requestPermissionsInfo(
                            (String) GlobalData.getProperties().get("kwai_app_id"),
                            new PermissionModel.PermissionInfoListener() {
                                @Override
                                public void permissionInfoCallback() {
                                    PermissionRemindManager.getInstance().setPrivacyRemind(privacyRemind);
                                }
                            });
                }
            }
        } catch (IOException e) {
            Flog.e("ConfigTask", e.getMessage());
        } catch (Exception e) {
            Flog.e("ConfigTask", e.getMessage());
        }
    }

    private static void fetchAdConfig() {
        try {
            Request.Builder builder = OkHttpManager.getDefaultRequestBuild()
                                                   .get()
                                                   .url(Constant.getAdDift() + "?app_id=" + DataUtil.getAppId());
            Response response = OkHttpManager.getOkHttpClient(null).newCall(builder.build()).execute();

            if (null == response) {
                Flog.d("AdConfig", "request:null");
                return;
            } else if (!response.isSuccessful()) {
                Flog.d("AdConfig", "request:fail/" + response.code() + " " + response.message());
                response.close();
                return;
            }

            String responseMsg = response.body().string();
            if (TextUtils.isEmpty(responseMsg)) {
                Flog.d("AdConfig", "result:null");
                return;
            }

            JSONObject jsonObject = new JSONObject(responseMsg);
            // Fields are read leniently: a missing ad_product gives type 0. types is set only when
            // ad_priority is a non-empty array, and adDrifts only when ad_drift is a non-empty
            // string.
            if (1 == jsonObject.optInt("result")) {
                AdConfig newAdConfig = new AdConfig();

                newAdConfig.type = jsonObject.optInt("ad_product");

                JSONArray jsArr = jsonObject.optJSONArray("ad_priority");
                if (jsArr != null && jsArr.length() > 0) {
                    List<Integer> types = new ArrayList<>();
                    for (int i = 0; i < jsArr.length(); i++) {
                        types.add(jsArr.optInt(i));
                    }
                    newAdConfig.types = types;
                }

                String jsonString = jsonObject.optString("ad_drift");
                if (!TextUtils.isEmpty(jsonString)) {
                    newAdConfig.adDrifts = parseAdDrifts(jsonString);
                }

                // Assigned only after every field of the new config has been filled.
                adConfig = newAdConfig;
            } else {
                Flog.d("AdConfig", responseMsg);
            }
        } catch (Exception e) {
            Flog.d("AdConfig", e + "");
        }
    }

    @Override
    public void onAppStartMainProcess() {
        Flog.v("ConfigTask", " onAppStartMainProcess, so load config");
        // The global config is synced before the ad config is fetched, and both block this call's
        // thread.
        syncGlobalConfig();
        fetchAdConfig();
    }

    /**
     * 在init成功后调用
     */
    @Override
    public void onInitSuccess() {
        super.onInitSuccess();
        // Marks the permission manager as initialized after the base handler has run.
        PermissionRemindManager.getInstance().setSdkIsInit(true);
    }

    /**
     * Keys must parse as integers and values as JSON objects, and entries failing either are
     * skipped. E.g. {"1":{...},"x":{...}} keeps only key 1, while an unparsable whole string
     * yields null.
     */
    private static Map<Integer, JSONObject> parseAdDrifts(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }

        Map<Integer, JSONObject> adDrifts = null;
        try {
            adDrifts = new HashMap<>();

            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<String> itr = jsonObject.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                // optString returns a nested object as its JSON text, which is parsed back into a
                // new JSONObject.
                String value = jsonObject.optString(key);
                try {
                    adDrifts.put(Integer.parseInt(key), new JSONObject(value));
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            adDrifts = null;
        }

        return adDrifts;
    }
}
