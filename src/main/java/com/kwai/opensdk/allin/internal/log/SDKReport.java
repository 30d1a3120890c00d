/*
 * Sends SDK analytics events through Report, keeps a crash summary across launches, posts purchase
 * behaviour to a pay-report endpoint and queues per-URL monitoring records. The public constants
 * are action names passed to report. Crash handling takes two steps: onBuglyCallBack stores a JSON
 * summary in shared preferences under one key, and a later reportLashCrash reads it, reports it as
 * ALLIN_SDK_CRASH_INFO and blanks the stored value so it is sent once. The network call in
 * reportPayBehavior is asynchronous and its outcome is only logged.
 */
package com.kwai.opensdk.allin.internal.log;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.Config;
import com.kwai.opensdk.allin.client.Report;
import com.kwai.opensdk.allin.client.model.LogData;
import com.kwai.opensdk.allin.internal.manager.AppForegroundStatusManager;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.monitor.MonitorReporter;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NoneUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKReport {

    public static final String ALLIN_SDK_LAUNCH = "allin_sdk_launch";
    public static final String ALLIN_SDK_INIT = "allin_sdk_init";
    public static final String ALLIN_SDK_LOGIN = "allin_sdk_login";
    public static final String ALLIN_SDK_UPLOAD_DEVICEID = "allin_sdk_deviceid";
    public static final String ALLIN_SDK_VOIP_ENTER_CALL = "allin_sdk_voip_enter_call";
    public static final String ALLIN_SDK_VOIP_ENTER = "allin_sdk_voip_enter";
    public static final String ALLIN_SDK_VOIP_EXIT = "allin_sdk_voip_exit";

    /**
     * SDK 使用层 调起登录
     */
    public static final String ALLIN_SDK_CLICK_LOGIN = "allin_sdk_click_login";
    public static final String ALLIN_SDK_LINK = "allin_sdk_link";
    /**
     * 真实姓名
     */
    public static final String ALLIN_REALNAME_REGISTER = "allin_sdk_realname";

    public static final String ALLIN_SDK_PAY = "allin_sdk_pay";
    public static final String ALLIN_SDK_CDN_DOWNLOAD = "allin_sdk_cdn_download";

    public static final String ALLIN_ANTI_ADDICTION = "allin_sdk_antiaddict";

    public static final String ALLIN_SDK_SWITCHACCOUNT = "allin_sdk_switchaccount";
    public static final String ALLIN_SDK_LOGOUT = "allin_sdk_logout";
    /**
     * 安全风控对应的埋点
     */
    public static final String ALLIN_SDK_SECURITY = "allin_sdk_security";

    /**
     * 上次崩溃信息的埋点
     */
    public static final String ALLIN_SDK_CRASH_INFO = "allin_sdk_crash_info";

    public static final String ALLIN_SDK_FILE_UPLOAD = "allin_sdk_file_upload";
    public static final String ALLIN_SDK_GAME_CALL_PAY_FUNC = "game_call_allin_pay_func";
    public static final String ALLIN_SDK_PAY_START = "allin_sdk_pay_start";
    public static final String ALLIN_SDK_PAY_FAIL = "allin_sdk_pay_fail";
    public static final String ALLIN_SDK_GAME_DETAIL = "allin_sdk_game_detail";
    public static final String ALLIN_SDK_PREPARE_PAY_RESULT = "allin_sdk_prepare_pay_result";

    /**
     * Shared-preferences key read and written by both crash methods; an empty value means no crash
     * summary is waiting.
     */
    private static final String BUGLY_CRASH_CALLBACK = "BUGLY_CRASH_CALLBACK";


    /**
     * 记录 bugly 崩溃回调信息，由 reportLashCrash 上报
     *
     * @param type 崩溃类型
     */
    public static void onBuglyCallBack(String type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            // Defaults to foreground when the status manager throws, so a failing lookup records 1
            // rather than 0.
            boolean forground = true;
            try {
                forground = AppForegroundStatusManager.getInstance().isAppForeground();
            } catch (Exception e) {
            }
            jsonObject.put("is_foreground", forground ? 1 : 0);
            // A null scene is stored as an empty string so the key is always present.
            jsonObject.put("scenes", Config.getKanasAgent().getScenes() == null ? "" : Config.getKanasAgent().getScenes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Flog.d("crash", jsonObject.toString());
        // Each call overwrites the previous summary, so only the latest crash before the next
        // reportLashCrash is kept.
        DataUtil.saveSPValue(BUGLY_CRASH_CALLBACK, jsonObject.toString());
    }

    /**
     * 上报上次缓存的崩溃信息
     */
    public static void reportLashCrash() {
        String lastCrashInfo = DataUtil.getSPValue(BUGLY_CRASH_CALLBACK);
        // Only a stored value that NoneUtil accepts as valid is reported.
        if (NoneUtil.isValidString(lastCrashInfo)) {
            Map<String, String> crashInfo = new HashMap<>();
            try {
                JSONObject jsonObject = new JSONObject(lastCrashInfo);
                // is_foreground is sent as text, for example "1", and becomes "0" if the key is
                // missing.
                crashInfo.put("is_foreground", "" + jsonObject.optInt("is_foreground", 0));
                crashInfo.put("scenes", jsonObject.optString("scenes"));
                crashInfo.put("type", jsonObject.optString("type"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // If parsing fails the event is still reported, with whatever keys were put before the
            // failure, possibly none.
            report(ALLIN_SDK_CRASH_INFO, crashInfo);
            //  移除
            DataUtil.saveSPValue(BUGLY_CRASH_CALLBACK, "");
        }
    }

    public static void reportCustom(String action, String detail) {
        Report.report(LogData.createCustomBuilder(action, detail).build());
    }

    public static void report(String action, Map<String, String> params) {
        report(action, params, null);
    }

    /**
     * Each entry's key and value are copied into a Bundle as strings, so a null value arrives as
     * the text "null"; null or empty params give an empty Bundle.
     */
    public static void report(String action, Map<String, String> params, String description) {
        LogData.TaskBuilder builder = LogData.createTaskBuilder();
        Bundle bundle = new Bundle();
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bundle.putString(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        // The session id is "sessionId" followed by the current epoch milliseconds, so each call
        // gets a new one unless two land in the same millisecond; realTime, status, operationType
        // and type are fixed for every event sent here.
        builder.action(action).params(bundle).realTime(true).sessionId("sessionId" + System.currentTimeMillis()).status(7).operationType(1).type(1);
        // The description becomes the event detail only when NoneUtil accepts it; otherwise no
        // detail is set.
        if (NoneUtil.isValidString(description)) {
            builder.detail(description);
        }
        Report.report(builder.build());
    }

    public static void reportPayBehavior(int purchaseAmount, String puerhaseCurrency) {
        // Sends nothing unless the config asks for identifier collection and an IMEI is available.
        if (ConfigManager.needIdentifierCollection() && !TextUtils.isEmpty(DataUtil.getIMEI())) {
            Flog.v("SDKReport", "reportPayBehavior");
            JSONObject purchaseInfo = new JSONObject();
            try {
                purchaseInfo.put("purchase_amount", purchaseAmount);
                // The currency and game id are prefixed with an empty string so a null becomes the
                // text "null" instead of the key being dropped from the JSON.
                purchaseInfo.put("purchase_currency", "" + puerhaseCurrency);
                purchaseInfo.put("game_id", "" + AllInSDKClient.getGameId());
                purchaseInfo.put("imei", DataUtil.getIMEI());
            } catch (JSONException e) {
                Flog.d("pay_request", "params error");
                // A JSON error aborts the call, so no partial request is posted.
                return;
            }
            String requestParam = purchaseInfo.toString();
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), requestParam);
            // The app id travels as a query parameter on the pay-report URL; the JSON goes in the
            // POST body.
            Request.Builder requestBuilder = OkHttpManager.getDefaultRequestBuild().post(body).url(Constant.getPayReport() + "?app_id=" + DataUtil.getAppId());
            // enqueue runs the request on OkHttp's worker threads and returns at once; both
            // callbacks only log.
            OkHttpManager.getOkHttpClient(null).newCall(requestBuilder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Flog.d("pay_request", e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read only for a successful response; the response is closed in
                    // both cases.
                    Flog.d("pay_request", response.isSuccessful() ? response.body().string() : response.toString());
                    response.close();
                }
            });
        }
    }

    /**
     * 监控埋点
     */
    public static void reportUrlCost(String unencodePath, int errorCode) {
        String path;
        try {
            // The path is URL-encoded as one component, so "/a b" becomes "%2Fa+b"; if encoding
            // throws, including for a null path, nothing is queued.
            path = URLEncoder.encode(unencodePath, "UTF-8");
        } catch (Exception e) {
            return;
        }
        ContentValues contentValues = new ContentValues();
        // call_id and clientTimestamp come from separate clock reads, so they can differ by a
        // millisecond; cost is always 0 here.
        contentValues.put("call_id", System.currentTimeMillis());
        contentValues.put("clientTimestamp", System.currentTimeMillis());
        contentValues.put("cmd", path);
        contentValues.put("errorCode", errorCode);
        contentValues.put("cost", 0);

        // Handed to MonitorReporter.enqueue; this method does no network work itself.
        MonitorReporter.enqueue(contentValues);
    }
}
