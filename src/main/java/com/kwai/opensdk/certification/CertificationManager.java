/*
 * Performs the certification network calls and starts the certification page. Each query method
 * checks its inputs and the network state, sends one request with the shared headers from
 * buildRequestHeaders plus the game credentials as cookies or parameters, waits for the reply and
 * turns its JSON into a result object. startCertification runs an optional status query on an
 * AsyncTask thread and then, on the main thread, registers a one-time callback and pushes a
 * UserCertificationView onto the activity's CertificationFrame. queryUserCertification also
 * records its outcome in AccountStore, the helper cache and GlobalConfig.
 */
package com.kwai.opensdk.certification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.kwai.opensdk.certification.antiaddiction.HeartBeatType;
import com.kwai.opensdk.common.ApiConfig;
import com.kwai.opensdk.common.data.AddictionInfo;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.globalconfig.GlobalConfig;
import com.kwai.opensdk.common.util.AccountStore;
import com.kwai.opensdk.common.util.DeviceIdProvider;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.NetUtil;
import com.kwai.opensdk.common.util.NetworkUtil;
import com.kwai.opensdk.common.util.PackageUtil;
import com.kwai.opensdk.common.util.ResourceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CertificationManager {
    /**
     * Returns the raw reply body, or null when a required argument is missing or there is no
     * network; appId is not checked and only goes into a cookie.
     */
    public static String verifyCertificate(final Context context, String appId, String gameId,
                                           String gameToken, final String realName, final String idNumber) {
        if (context == null || TextUtils.isEmpty(gameId) || TextUtils.isEmpty(gameToken)
                || TextUtils.isEmpty(idNumber) || TextUtils.isEmpty(realName)) {
            // The token, id number and real name are logged only as "empty" or "***", never in
            // clear.
            Log.e("CertificationManager", " verifyCertificate fail"
                    + context + " " + appId + " " + gameId + " " + (TextUtils.isEmpty(gameToken) ? "empty" : "***")
                    + " " + (TextUtils.isEmpty(idNumber) ? "empty" : "***")
                    + " " + (TextUtils.isEmpty(realName) ? "empty" : "***"));
            return null;
        }
        // A null network type is treated as having no connection.
        if (NetworkUtil.getNetWorkType(context) == null) {
            Log.e("CertificationManager", " verifyCertificate fail, has no network");
            return null;
        }
        String url = ApiConfig.getBaseUrl() + "/game/certificate/verify";

        Map<String, String> cookies = new HashMap<String, String>();
        cookies.put("app_id", appId);
        cookies.put("game_id", gameId);
        cookies.put("game_token", gameToken);

        Map<String, String> params = new HashMap<String, String>();
        params.put("id_number", idNumber);
        params.put("real_name", realName);

        // Credentials travel as cookies set through NetUtil.setOnceCookie, while the id number and
        // name go in the form body.
        NetUtil.setOnceCookie(cookies);
        String response = NetUtil.postFrom(url, params, buildRequestHeaders(context));
        // An empty map replaces the cookies above once the post has returned.
        NetUtil.setOnceCookie(new HashMap<String, String>());
        return response;
    }

    /**
     * 发送心跳，heartBeatType 为 null 时请求不带 type 参数
     */
    public static AddictionInfo sendHeartBeat(Context context, String appId, HeartBeatType heartBeatType, GameToken gameToken) {
        // Context, appId, the token object and its game id and token must all be present, or null
        // is returned after logging.
        if (context == null || TextUtils.isEmpty(appId) || gameToken == null || TextUtils.isEmpty(gameToken.getGameId()) || TextUtils.isEmpty(gameToken.getGameToken())) {
            Log.e("CertificationManager", " send heart beat fail"
                    + context + " " + appId + " " + heartBeatType + " " + gameToken);
            return null;
        } else if (NetworkUtil.getNetWorkType(context) == null) {
            Log.e("CertificationManager", " send heart beat fail, has no network");
            return null;
        }
        // appId is sent as app_id in the query, while the cookie uses the token's own game id.
        String url = ApiConfig.getBaseUrl() + "/game/user-status?app_id=" + appId;
        // Example: appId "a1" with a type gives ".../game/user-status?app_id=a1&type=" followed by
        // the type's value; with a null type the query carries only app_id.
        if (heartBeatType != null) {
            url = url + "&type=" + heartBeatType.getValue();
        }
        Map<String, String> cookies = new HashMap<String, String>();
        cookies.put("game_id", gameToken.getGameId());
        cookies.put("game_token", gameToken.getGameToken());
        // Unlike verifyCertificate, the cookies here go into a Cookie header built by
        // buildCookieHeaders, not through NetUtil.setOnceCookie.
        String response = NetUtil.get(url, null, buildCookieHeaders(context, cookies));
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                int resultCode = jsonObject.optInt("result");
                // Only result 1 can yield info; any other result, an empty reply or a parse error
                // returns null.
                if (resultCode == 1) {
                    // getJSONObject throws when "actions" or "addiction" is missing, and the catch
                    // below turns that into a null return.
                    JSONObject actions = jsonObject.getJSONObject("actions");
                    if (actions != null) {
                        AddictionInfo addictionInfo = AddictionInfo.toAddictionInfo(actions.getJSONObject("addiction"));
                        // The interval is copied only when positive; 0 or a missing key keeps
                        // whatever toAddictionInfo set.
                        if (addictionInfo != null && jsonObject.optLong("interval") > 0) {
                            addictionInfo.setInterval(jsonObject.optLong("interval"));
                        }
                        return addictionInfo;
                    }
                }
            } catch (Exception e) {
                Log.e("CertificationManager", "send heart beat error:" + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Every path returns a non-null result whose code is 1, a server result code, or one of the
     * local codes -1001 (missing argument), -1000 (no network) and -10002 (no usable reply).
     */
    public static CertificationResult queryUserCertification(Context context, String appId, String gameId, String gameToken) {
        CertificationResult result = new CertificationResult();
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(gameId) || TextUtils.isEmpty(gameToken)) {
            // Arguments are logged only in the test environment, with a non-empty token masked.
            if (GlobalConfig.isTestEnv()) {

                Log.e("CertificationManager", " appId is " + appId + " gameId " + gameId + " gameToken "
                        + (TextUtils.isEmpty(gameToken) ? gameToken : "***"));
            }
            result.setCode(-1001);
            result.setMessage(ResourceManager.getString(context, "kwai_certification_error_no_param"));
            return result;
        } else if (NetworkUtil.getNetWorkType(context) == null) {
            result.setCode(-1000);
            result.setMessage(ResourceManager.getString(context, "kwai_certification_error_no_network"));
            return result;
        }

        String url = ApiConfig.getBaseUrl() + "/game/user_info";
        Map<String, String> params = new HashMap<String, String>(3);
        params.put("app_id", appId);
        params.put("game_id", gameId);
        params.put("game_token", gameToken);
        String response = NetUtil.get(url, params, buildRequestHeaders(context));
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // For result 1 the certified and adult flags come from the reply; any other result
                // is copied as the code, with both flags left false and no message set.
                int resultCode = jsonObject.optInt("result");
                if (resultCode == 1) {
                    result.setCode(1);
                    result.setCertificated(jsonObject.optBoolean("certificated"));
                    result.setAdult(jsonObject.optBoolean("adult"));
                } else {
                    result.setCode(jsonObject.optInt("result"));
                }
                // Certification is stored only when passed, but the adult flag is stored for every
                // parsed reply, so a non-1 result saves it as false and reports 2 below.
                if (result.isPassed()) {
                    AccountStore.saveCertificated(context, gameId, CertificationHelper.channel);
                }
                AccountStore.saveAdult(context, gameId, result.isAdult(), CertificationHelper.channel);
                CertificationHelper.putQueryResult(gameId, result);
                // 1 is reported for an adult and 2 otherwise; the fallback below can also report
                // 0.
                GlobalConfig.notifyAdultResult(result.isAdult() ? 1 : 2);
                return result;
            } catch (Throwable e) {
                Log.e("CertificationManager", " queryUserCertification " + e.toString());
            }
        }
        // Reached on an empty reply or any exception; the code is -10002 whatever the cause.
        result.setCode(-10002);
        result.setMessage(ResourceManager.getString(context, "kwai_certification_error_timeout"));
        // 接口失败在缓存里读取
        if (AccountStore.hasAdultRecord(context, gameId, CertificationHelper.channel)) {    // 曾经查询过
            GlobalConfig.notifyAdultResult(AccountStore.isAdult(context, gameId, CertificationHelper.channel) ? 1 : 2);
        } else {
            GlobalConfig.notifyAdultResult(0);
        }
        return result;
    }

    /**
     * Missing arguments give result -1000 with an empty activity list; an empty reply leaves the
     * code at its default 0.
     */
    public static CertActivityResponse queryActivityConfig(Context context, String appId, String actType, String gameId, String gameToken) {
        CertActivityResponse res = new CertActivityResponse();
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(actType) || TextUtils.isEmpty(gameId) || TextUtils.isEmpty(gameToken)) {
            res.setResultCode(-1000);
            return res;
        }

        String url = ApiConfig.getBaseUrl() + "/game/gift-pack/activity/config";
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_id", appId);
        params.put("type", actType);

        Map<String, String> cookies = new HashMap<String, String>();
        cookies.put("game_id", gameId);
        cookies.put("game_token", gameToken);
        // The game credentials go as cookies through NetUtil.setOnceCookie, while app_id and type
        // are query parameters.
        NetUtil.setOnceCookie(cookies);

        String response = NetUtil.get(url, params, buildRequestHeaders(context));
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // The code becomes 1 as soon as the reply parses as JSON; no result field of the
                // reply is read.
                res.setResultCode(1);
                // Without the "cert_activity_config" key the list stays the initial empty one;
                // non-object entries are skipped, so an array of two objects around a null gives
                // two activities.
                if (jsonObject.has("cert_activity_config")) {
                    JSONArray arr = jsonObject.optJSONArray("cert_activity_config");
                    List<CertActivityResponse.CertActivity> activities = new ArrayList<CertActivityResponse.CertActivity>();
                    for (int i = 0; arr != null && i < arr.length(); i++) {
                        JSONObject obj = arr.optJSONObject(i);
                        if (obj == null) {
                            continue;
                        }
                        CertActivityResponse.CertActivity activity = new CertActivityResponse.CertActivity();
                        activity.setIcon(obj.optString("icon"));
                        activity.setId(obj.optString("id"));
                        activity.setName(obj.optString("name"));
                        activities.add(activity);
                    }
                    res.setActivities(activities);
                }
            } catch (JSONException e) {
                Log.e("CertificationManager", android.util.Log.getStackTraceString(e));
            }
        }
        return res;
    }

    /**
     * Returns at once; the work runs on an AsyncTask thread and every callback is delivered on the
     * main thread.
     */
    public static void startCertification(final Activity activity,
            final CertificationCallback callback, final String appId,
                                          final String gameId, final String gameToken, final boolean checkFirst) {
        AsyncTask.execute(new Runnable() {
            public void run() {
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                // With checkFirst, an already certified user gets success without any page, and a
                // code other than 1 fails with that code and message, e.g. -1000 with the
                // no-network text; code 1 without certification falls through to show the page.
                if (checkFirst) {
                    final CertificationResult certificationResult = CertificationManager.queryUserCertification(CertificationHelper.getAppContext(), appId, gameId, gameToken);
                    if (certificationResult != null && certificationResult.isCertificated()) {
                        if (callback != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onCertificationSuccess();
                                }
                            });
                        }
                        return;
                    }
                    if (certificationResult == null) {
                        if (callback != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onCertificationFailure(-102,
                                            ResourceManager.getString(CertificationHelper.getAppContext(), "kwai_certification_error_no_network"));
                                }
                            });
                        }
                        return;
                    }
                    if (certificationResult != null && certificationResult.code != 1) {
                        if (callback != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onCertificationFailure(certificationResult.code, certificationResult.message);
                                }
                            });
                        }
                        return;
                    }
                }

                // The page and overlay are views, so this part is posted to the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The wrapper forwards one result to the caller's callback and then
                        // removes itself from CertificationHelper's list.
                        CertificationHelper.addCallback(new CertificationCallback() {
                            @Override
                            public void onCertificationSuccess() {
                                if (callback != null) {
                                    callback.onCertificationSuccess();
                                }
                                CertificationHelper.removeCallback(this);
                            }

                            @Override
                            public void onCertificationFailure(int code, String errorMessage) {
                                if (callback != null) {
                                    callback.onCertificationFailure(code, errorMessage);
                                }
                                CertificationHelper.removeCallback(this);
                            }
                        });
                        // The app id, game token and game id reach the page through these intent
                        // extras.
                        Intent intent = new Intent();
                        intent.putExtra("extra_appid", appId);
                        intent.putExtra("extra_game_token", gameToken);
                        intent.putExtra("extra_game_id", gameId);
                        UserCertificationView certification = new UserCertificationView(activity, intent);
                        // Reuses the activity's existing overlay, so a second start stacks a page
                        // on the same frame instead of adding another overlay.
                        CertificationFrame certificationFrame = CertificationFrame.findByActivity(activity);
                        if (certificationFrame == null) {
                            certificationFrame = CertificationFrame.attach(activity);
                        }
                        certificationFrame.pushPage(certification);
                    }
                });
            }
        });
    }

    /**
     * Shared headers for every request here; each value is read at call time, so a channel or
     * global id set later applies to the next call.
     */
    private static Map<String, String> buildRequestHeaders(Context context) {
        Map<String, String> map = new HashMap();
        map.put("device-id", GlobalConfig.getDeviceId(context));
        map.put("os-version", Build.VERSION.RELEASE);
        map.put("device-model", DeviceIdProvider.getModel());
        map.put("network-type", NetworkUtil.getNetWorkType(context));
        map.put("sdk-version", CertificationHelper.sdkVersion);
        map.put("app-version", PackageUtil.getVersionName(context));

        map.put("package", "" + context.getPackageName());
        map.put("app-version-code", "" + PackageUtil.getVersionCode(context));
        map.put("os", "android");
        map.put("user-agent", "game-cloud-sdk");
        // Only the exact channel "sogame_game" maps to "sogame_oauth"; any other value, including
        // empty, becomes "ks".
        if (!TextUtils.isEmpty(CertificationHelper.channel) && CertificationHelper.channel.equals("sogame_game")) {
            map.put("channel", "sogame_oauth");
        } else {
            map.put("channel", "ks");
        }

        // gid is sent only when a global id is set.
        if (!TextUtils.isEmpty(GlobalConfig.getGlobalId())) {
            map.put("gid", GlobalConfig.getGlobalId());
        }
        // Example: language "zh" and country "CN" give "zh_CN"; a locale with no country gives
        // "zh_".
        map.put("locale", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
        return map;
    }

    /**
     * Adds a Cookie header on top of the shared headers, and none for a null or empty map.
     * Example: {game_id=g1, game_token=t1} gives "game_id=g1;game_token=t1", in the map's
     * iteration order.
     */
    public static Map<String, String> buildCookieHeaders(Context context, Map<String, String> cookie) {
        Map<String, String> headerMap = buildRequestHeaders(context);
        cookie = cookie == null ? new HashMap<String, String>() : cookie;
        if (cookie != null && cookie.size() > 0) {
            StringBuilder cookieBuilder = new StringBuilder();
            Set<Map.Entry<String, String>> entrySet = cookie.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                cookieBuilder.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
            }
            // remove the last ";"
            cookieBuilder.deleteCharAt(cookieBuilder.length() - 1);
            headerMap.put("Cookie", cookieBuilder.toString());
        }
        return headerMap;
    }
}
