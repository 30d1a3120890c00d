/*
 * Drives a standalone payment. pay converts a PayInfo into a PayModel and runs PreparePayTask in
 * the background, which fills server fields and posts DoPayRunnable to the main thread to call
 * doPay. doPay requires a game id and a private key, signs the parameters with RSA when no sign is
 * set, and passes the model to AllInSDKClient.pay with a PayCallbackListener. On finish,
 * VerifyOrderTask calls checkOrderPaid before NotifyResultRunnable reports back. The private key
 * and the main-thread handler are static state shared by every payment.
 */
package com.kwai.opensdk.standalone;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class PayManager {
    private static String orderQueryUrl = Constant.getOrderQueryUrl();
    /**
     * Set by pay and read by doPay. A null key argument keeps the previous value, so a key given
     * once stays in use for later payments in the process.
     */
    private static String privateKey;
    /**
     * Bound to the main looper at class load, so anything posted here runs on the UI thread
     * whichever thread posts it.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());

    static String getUserIp() {
        return AllInSdkUtil.getIpFromNet();
    }


    /**
     * Runs on the main thread through DoPayRunnable, so the listener errors below arrive there.
     * The sign covers buildParams, whose notify_url and user_ip are filled by PreparePayTask, so
     * this must run after that task. A sign already set on the model is kept as is.
     */
    static void doPay(PayModel payModel, PayListener listener) {

        String gameId = AllInSDKClient.getGameId();
        if (TextUtils.isEmpty(gameId)) {
            listener.onError(2004, "pay fail with not login");
            Flog.e("paymananger", " pay fail with not login");
            return;
        }

        if (TextUtils.isEmpty(privateKey)) {
            listener.onError(3021, " please set privatekey");
            Flog.e("paymananger", " pay fail  please set privatekey");
            return;
        }
        if (TextUtils.isEmpty(payModel.getSign())) {
            payModel.setSign(signParams(privateKey, buildParams(payModel)));
        }
        AllInSDKClient.pay(payModel, new PayCallbackListener(payModel, listener));

    }


    /**
     * @param key      私钥
     * @param payInfo  支付信息
     * @param listener 支付监听结果
     */
    public static void pay(String key, PayInfo payInfo,
                           PayListener listener) {
        if (key != null) {
            privateKey = key;
        }
        // A null PayInfo, or any exception while copying it, gives null. That case is reported at
        // once on the caller's thread as 3021.
        PayModel model = toPayModel(payInfo);
        if (model == null) {
            listener.onError(3021, "pay fail ,please set payinfo");
            Flog.e("paymananger", " pay fail with not login");
            return;
        }
        final PreparePayTask task = new PreparePayTask(model, listener);
        AsyncTask.execute(task);

    }

    /**
     * Collects the fields to sign, and signParams later drops any null or empty ones. money is the
     * price passed through String.valueOf, so its text depends on the price's type.
     */
    private static Map<String, String> buildParams(PayModel payModel) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_id", DataUtil.getAppId());
        params.put("channel_id", AllInSDKClient.getChannel());
        params.put("role_id", payModel.getRoleId());
        params.put("role_name", payModel.getRoleName());
        params.put("role_level", payModel.getRoleLevel());
        params.put("server_id", payModel.getServerId());
        params.put("server_name", payModel.getServerName());
        params.put("product_id", payModel.getProductId());
        params.put("product_name", payModel.getProductName());
        params.put("product_desc", payModel.getProductDesc());
        params.put("money", String.valueOf(payModel.getPrice()));
        params.put("currency_type", payModel.getCoinName());
        params.put("notify_url", payModel.getPayNotifyUrl());
        params.put("user_ip", payModel.getUserIp());
        params.put("extension", payModel.getExtension());
        params.put("game_id", AllInSDKClient.getGameId());
        return params;
    }

    /**
     * Blocking HTTP form POST of the order id and app id, so it must run off the main thread, as
     * VerifyOrderTask does. It returns true only when the JSON code is 1 and data.status is 2 or
     * 3. An empty id, a failed request, bad JSON or any other status gives false.
     */
    static boolean checkOrderPaid(String orderId) {
        if (TextUtils.isEmpty(orderId)) {
            return false;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("allin_trade_no", orderId);
        params.put("app_id", DataUtil.getAppId());
        FormBody.Builder builder = new FormBody.Builder();

        for (Map.Entry<String, String> stringObjectEntry : params.entrySet()) {
            builder.add(stringObjectEntry.getKey(), stringObjectEntry.getValue());
        }

        Request request = OkHttpManager.getDefaultRequestBuild()
                .post(builder.build()).url(orderQueryUrl)
                .build();
        try {
            Response argo = OkHttpManager.getOkHttpClient(null)
                    .newCall(request).execute();

            // A response that is not successful triggers one immediate retry. If the first call
            // throws, the retry is skipped and control goes to the catch.
            if (argo == null || !argo.isSuccessful()) {
                argo = OkHttpManager.getOkHttpClient(null).newCall(request)
                        .execute();
            }

            if (argo != null && argo.isSuccessful()) {
                String resultJson = argo.body().string();

                JSONObject resultObject = new JSONObject(resultJson);
                // optString renders a numeric code as text, so both 1 and "1" match. data is read
                // as a string and parsed again, which accepts a nested object or a JSON string.
                // Example: {"code":"1","data":{"status":3}} returns true, while status 1 returns
                // false.
                if ("1".equals(resultObject.optString("code"))) {
                    JSONObject data = new JSONObject(
                            resultObject.optString("data"));
                    int payStats = data.getInt("status");
                    if (payStats == 3 || payStats == 2) {
                        return true;
                    }

                }
            }
        } catch (Exception e) {
            Flog.e("PayManager", e.getMessage());
        }
        return false;
    }

    /**
     * Builds key=value for each non-empty value, sorts the whole pairs with String.compareTo,
     * joins them with & and signs the UTF-8 bytes. Example: money 600, app_id a and an empty
     * role_name give app_id=a&money=600.
     */
    private static String signParams(String privateKey, Map<String, String> params) {
        List<String> paramsList = new ArrayList<String>();
        for (Map.Entry<String, String> stringObjectEntry : params.entrySet()) {
            String key = stringObjectEntry.getKey();
            String value = stringObjectEntry.getValue();
            if (!TextUtils.isEmpty(value)) {
                paramsList.add(key + "=" + value);
            }
        }
        Collections.sort(paramsList, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });
        return signWithRsa(TextUtils.join("&", paramsList), privateKey, "utf-8");
    }

    /**
     * Decodes the Base64 key as a PKCS#8 RSA private key and signs with SHA-512 RSA. The signature
     * is returned as Base64 with line breaks removed, because Base64.DEFAULT wraps long output.
     * Any failure, such as a malformed key or an unknown charset, is rethrown unchecked, so in
     * doPay it surfaces as an exception on the main thread rather than as a listener error.
     */
    public static String signWithRsa(String params, String privateKey, String charset1) {
        try {
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(
                    Base64.decode(privateKey, Base64.DEFAULT));

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            PrivateKey priKey = keyFactory.generatePrivate(keySpec);

            Signature signature = Signature.getInstance("SHA512WithRSA");

            signature.initSign(priKey);
            signature.update(params.getBytes(charset1));

            byte[] signed = signature.sign();
            return Base64.encodeToString(signed, Base64.DEFAULT).replaceAll("(\r\n|\r|\n|\n\r)", "");
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private static PayModel toPayModel(PayInfo payInfo) {
        try {
            if (payInfo != null) {
                PayModel payModel = new PayModel();
                payModel.setRoleId(payInfo.getRoleId());
                payModel.setRoleName(payInfo.getRoleName());
                payModel.setRoleLevel(payInfo.getRoleLevel());
                payModel.setServerId(payInfo.getServerId());
                payModel.setServerName(payInfo.getServerName());
                payModel.setProductId(payInfo.getProductId());
                payModel.setProductName(payInfo.getProductName());
                payModel.setProductDesc(payInfo.getProductDesc());
                payModel.setPrice(payInfo.getPrice());
                payModel.setCoinName(payInfo.getCoinName());
                // The user id is added to the extensions under game_user_id. Every extension is
                // then serialised as one JSON object string into the model's extension field.
                payInfo.putExtensions("game_user_id", payInfo.getUserId());
                JSONObject jsonObject = new JSONObject();
                for (Map.Entry<String, String> stringObjectEntry : payInfo.getExtensions().entrySet()) {
                    jsonObject.put(stringObjectEntry.getKey(), stringObjectEntry.getValue());
                }
                payModel.setExtension(jsonObject.toString());
                return payModel;
            }
        } catch (Exception e) {
            Flog.e("paymananger", e.getMessage());
        }
        return null;
    }
}
