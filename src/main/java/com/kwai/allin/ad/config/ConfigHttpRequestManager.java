/*
 * Fetches three kinds of ad configuration over HTTP: channel config, per-position drift and local
 * promotion ads. Each getXFromServer builds a URL on the test or online host chosen by
 * ADConfigManagerV2.isTestEnv and sends it with a common header map. A JSON body whose "result"
 * equals SERVER_SUCCESS is valid: its raw text is saved through AppUtil, then parsed. An empty
 * response, any other result or a parse error falls back to the last saved copy, which may be
 * null. App id, channel and device id come from ADConfigManagerV2, and the Context comes from
 * ADApi.
 */
package com.kwai.allin.ad.config;

import android.os.Build;
import android.text.TextUtils;

import com.kwai.allin.ad.ADApi;
import com.kwai.allin.ad.Statistics;
import com.kwai.allin.ad.base.AppUtil;
import com.kwai.allin.ad.base.HttpUtil;
import com.kwai.allin.ad.base.Log;
import com.kwai.allin.ad.config.model.ADConfigV2;
import com.kwai.allin.ad.config.model.ADDriftV2;
import com.kwai.allin.ad.config.model.LocalADConfig;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ConfigHttpRequestManager {

    private static final String TAG = "ConfigHttpRequestManage";
    /**
     * Any other "result" value counts as failure, including a missing field, for which optInt
     * returns 0.
     */
    public static final int SERVER_SUCCESS = 1;
    private static String TEST_ENV_HOST = "http://open-test.example";
    private static String ONLINE_ENV_HOST = "https://open.example";

    /**
     * Filled by setDefaultHeader. While it is empty, getHeader builds a new map for every request.
     */
    private static Map<String, String> sDefaultHeader = new HashMap<>();

    /**
     * Each position has its own key, e.g. "splash" uses "KEY_AD_DRIFT_splash". A stored value that
     * fails to parse yields null.
     */
    private static ADDriftV2 getADDriftFromLocalStorage(String positionName) {
        String key = String.format("KEY_AD_DRIFT_%s", positionName);
        String result = AppUtil.getSP(ADApi.getApi().getContext(), key);
        if (TextUtils.isEmpty(result)) {
            return null;
        }

        ADDriftV2 adDrift = null;
        try {
            JSONObject jsonObject = new JSONObject(result);
            adDrift = new ADDriftV2(jsonObject);
        } catch (Exception e) {

        }
        return adDrift;
    }

    private static void saveADDrift(JSONObject result, String positionName) {
        String key = String.format("KEY_AD_DRIFT_%s", positionName);
        // Only successful responses are stored, so a failed fetch never overwrites the last good
        // copy.
        if (result != null && result.optInt("result") == SERVER_SUCCESS) {
            AppUtil.saveSP(ADApi.getApi().getContext(), key, result.toString());
        }
    }

    public static ADDriftV2 getADDriftFromServer(String positionName) {
        String host = getHost();
        // positionName is URL-encoded with the platform default charset, while the app id is
        // inserted as is. active_time carries the first-activation timestamp.
        String url = host + "/app/ad/drift/v2?app_id=" + ADConfigManagerV2.getInstance().getAppId() + "&position_name=" + URLEncoder.encode(positionName) + "&active_time=" + getActiveTimeIfNeed();
        String result = HttpUtil.getInstance().onRequest(url, getHeader());
        if (TextUtils.isEmpty(result)) {
            return getADDriftFromLocalStorage(positionName);
        } else {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject != null && jsonObject.optInt("result") == SERVER_SUCCESS) {

                    saveADDrift(jsonObject, positionName);

                    return new ADDriftV2(jsonObject);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage()+"");
            }

            return getADDriftFromLocalStorage(positionName);
        }
    }

    private static List<LocalADConfig> getLocalADConfigsFromLocalStorage() {
        // The key includes the test-environment flag, e.g. "KEY_LOCAL_AD_true", so test and online
        // data are stored separately.
        String key = String.format("KEY_LOCAL_AD_%s", ADConfigManagerV2.getInstance().isTestEnv()+"");
        String result = AppUtil.getSP(ADApi.getApi().getContext(), key);
        if (TextUtils.isEmpty(result)) {
            return null;
        }

        List<LocalADConfig> localADConfigs = null;
        try {
            JSONObject jsonObject = new JSONObject(result);
            localADConfigs = LocalADConfig.getLocalADConfigs(jsonObject);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage()+"");
        }
        return localADConfigs;
    }

    private static void saveLocalAD(JSONObject result) {
        if (result != null && result.optInt("result") == SERVER_SUCCESS) {
            String key = String.format("KEY_LOCAL_AD_%s", ADConfigManagerV2.getInstance().isTestEnv()+"");
            AppUtil.saveSP(ADApi.getApi().getContext(), key, result.toString());
        }
    }

    public static List<LocalADConfig> getLocalADConfigsFromServer() {
        String host = getHost();
        // The query always asks for num=50 and type=2.
        String url = host + "/app/ad/promotion/flow?app_id=" + ADConfigManagerV2.getInstance().getAppId() + "&num=50&type=2";
        String result = HttpUtil.getInstance().onRequest(url, getHeader());
        if (TextUtils.isEmpty(result)) {
            // An empty body reports a failure with code -1. A server error reports its result code
            // and error_msg. A parse exception is only logged. All three paths then fall back to
            // the stored copy.
            Statistics.reportGuaranteedVideoGetInfoFailed(-1, "网络不可用或超时");
            return getLocalADConfigsFromLocalStorage();
        } else {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject != null && jsonObject.optInt("result") == SERVER_SUCCESS) {

                    saveLocalAD(jsonObject);
                    Statistics.reportGuaranteedVideoGetInfo();
                    return LocalADConfig.getLocalADConfigs(jsonObject);
                }

                if (jsonObject != null) {
                    Statistics.reportGuaranteedVideoGetInfoFailed(jsonObject.optInt("result"), jsonObject.optString("error_msg"));
                } else {
                    Statistics.reportGuaranteedVideoGetInfoFailed(-1, "网络不可用或超时");
                }

            } catch (Exception e) {
                Log.e(TAG, e.getMessage()+"");
            }

            return getLocalADConfigsFromLocalStorage();
        }
    }

    private static ADConfigV2 getChannelConfigFromLocalStorage() {
        // Channel config uses one fixed key for both environments, unlike the local ad configs.
        String result = AppUtil.getSP(ADApi.getApi().getContext(), "KEY_CHANNEL_CONFIG");
        if (TextUtils.isEmpty(result)) {
            return null;
        }

        ADConfigV2 adConfigV2 = null;
        try {
            JSONObject jsonObject = new JSONObject(result);
            adConfigV2 = new ADConfigV2(jsonObject);
        } catch (Exception e) {

        }
        return adConfigV2;
    }

    private static void saveChannelConfig(JSONObject result) {
        if (result != null && result.optInt("result") == SERVER_SUCCESS) {
            AppUtil.saveSP(ADApi.getApi().getContext(), "KEY_CHANNEL_CONFIG", result.toString());
        }
    }

    public static ADConfigV2 getChannelConfigFromServer() {
        String host = getHost();
        String url = host + "/app/ad/drift/config?app_id=" + ADConfigManagerV2.getInstance().getAppId();
        String result = HttpUtil.getInstance().onRequest(url, getHeader());
        if (TextUtils.isEmpty(result)) {
            return getChannelConfigFromLocalStorage();
        } else {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject != null && jsonObject.optInt("result") == SERVER_SUCCESS) {

                    saveChannelConfig(jsonObject);

                    return new ADConfigV2(jsonObject);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage()+"");
            }

            return getChannelConfigFromLocalStorage();
        }
    }

    private static String getHost() {
        return ADConfigManagerV2.getInstance().isTestEnv() ? TEST_ENV_HOST : ONLINE_ENV_HOST;
    }

    /**
     * The first call stores the current time in milliseconds, and later calls return that stored
     * value. A stored value of 0 or below counts as unset and is replaced.
     */
    private static long getActiveTimeIfNeed() {
        long time = AppUtil.getSPValueAsLong(ADApi.getApi().getContext(), "KEY_ACTIVE_TIME");
        if (time <= 0) {
            time = System.currentTimeMillis();
            AppUtil.saveSPApply(ADApi.getApi().getContext(), "KEY_ACTIVE_TIME", time);
        }

        return time;
    }

    /**
     * A non-empty default header map is used instead of the built one, not merged with it. The
     * built map is not cached, so it reflects the current setup config on each request.
     */
    private static Map<String, String> getHeader() {
        if (sDefaultHeader != null && sDefaultHeader.size() > 0) {
            return sDefaultHeader;
        }

        Map<String, String> map = new HashMap<>();
        map.put("channel", ADConfigManagerV2.getInstance().getChannel());
        map.put("distribution-channels", ADConfigManagerV2.getInstance().getDistributionChannels());
        map.put("os", "android");
        map.put("os-version", Build.VERSION.RELEASE);
        map.put("package", AppUtil.getPackageName(ADApi.getApi().getContext()));
        map.put("app-version", AppUtil.getPackageVersion(ADApi.getApi().getContext())[0]);
        map.put("app-version-code", AppUtil.getPackageVersion(ADApi.getApi().getContext())[1]);
        map.put("device-id", ADConfigManagerV2.getInstance().getDeviceId());
        return map;
    }

    /**
     * Null or empty input is ignored, so once set the defaults cannot be cleared. A non-empty map
     * replaces all previous entries.
     */
    public static void setDefaultHeader(Map<String, String> header) {
        if (header != null && header.size() > 0) {
            sDefaultHeader.clear();
            sDefaultHeader.putAll(header);
        }
    }
}
