/*
 * Runs a pay request through a server-side order before handing it to the configured pay channel.
 * pay checks support, then createServerOrder validates network, activity and login state and posts
 * the order form. A code 1 or plain reply passes the returned data to startPay, which pulls out
 * the order number and calls the channel's pay. Failures go through AllInServer.onPayFail with a
 * numeric code. A server code 119 parks the model in pendingPayModel, which resumePendingPay
 * replays once. isSupport calls init on first use to resolve payChannel.
 */
package com.kwai.opensdk.allin.internal.plugins;

import android.app.Activity;
import android.text.TextUtils;

import com.kwai.opensdk.allin.client.listener.AllInCashListener;
import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.internal.DefaultPluginImpl;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.Statics;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.PluginsManager;
import com.kwai.opensdk.allin.internal.plugins.interfaces.ICash;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPay;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPlugins;
import com.kwai.opensdk.allin.internal.server.AllInServer;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;
import com.kwai.opensdk.allin.internal.utils.NoneUtil;
import com.kwai.opensdk.allin.internal.view.LoadingView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PayPlugin implements IPlugins {
    /**
     * Eagerly created singleton; with the private constructor it is the only instance, so
     * listeners and payChannel are shared by all callers of getInstance.
     */
    private static PayPlugin instance = new PayPlugin();
    /**
     * Order matters: createServerOrder fills entries by index, and checkParams walks all sixteen
     * keys requiring each to be non-empty, with index 11 (money) also not 0. Index 2 (game_id)
     * gets the SDK user id, not a model field.
     */
    public static final String[] PAY_PARAM_KEYS = new String[]{"app_id", "channel_id", "game_id", "role_id", "role_name", "role_level", "server_id", "server_name", "product_id", "product_name", "product_desc", "money", "currency_type", "notify_url", "user_ip", "extension"};
    /**
     * Replaced on every pay call, so getPayListener returns only the latest caller's listener.
     */
    private AllInPayListener payListener;
    /**
     * Set only when cash is supported; an unsupported call reports to its own listener without
     * replacing this one.
     */
    private AllInCashListener cashListener;
    // 需要再次唤起的实名认证，之前流程的用户数据
    private static PayModel pendingPayModel = null;


    public AllInCashListener getCashListener() {
        return cashListener;
    }

    private PayPlugin() {
    }

    /**
     * Resolved by init from PluginsManager, or DefaultPluginImpl as fallback; null means no pay or
     * cash method is supported.
     */
    protected IPay payChannel;
    /**
     * Guards the PluginsManager lookup so it runs only on the first init, even if that lookup
     * returned null.
     */
    protected boolean payInitialized;

    private void startPay(final PayModel model) {

        if (Constant.DEBUG) {
            Flog.d("PAY", "调起渠道支付:" + model.getData());
        }
        try {
            // The order data may be wrapped: when the outer object has a non-empty string under
            // data, that inner string replaces the model data. Unparseable data fails with 3013
            // and the channel is not called.
            JSONObject jsonObjectOriginal = new JSONObject(model.getData());
            if (NoneUtil.isValidString(jsonObjectOriginal.optString("data"))) {
                model.setData(jsonObjectOriginal.getString("data"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AllInServer.getInstance().onPayFail(3013, e.getMessage());
            return;
        }
        try {
            // getString throws when biz_content is missing, which lands in the catch below and
            // still lets payment start; only a value NoneUtil.isValidString rejects fails with
            // 3013.
            String biz_content = new JSONObject(model.getData()).getString("biz_content");
            if (!NoneUtil.isValidString(biz_content)) {
                AllInServer.getInstance().onPayFail(3013, model.getData());
                return;
            }
            JSONObject jsonObject = new JSONObject(biz_content);
            // out_trade_no, when present, becomes the model's order id before the channel sees it.
            if (!TextUtils.isEmpty(jsonObject.optString("out_trade_no"))) {
                model.setOrderId(jsonObject.optString("out_trade_no"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // startPay is reached from the HTTP response callback, and the channel call itself is
        // posted through ThreadUtil.executeUI.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                Flog.d("PAY", "start");
                payChannel.pay(model);
            }
        });
    }

    public static PayPlugin getInstance() {
        return instance;
    }

    private void createServerOrder(final PayModel model) {
        // Each check fails fast with no request sent: no network gives 1000, no current activity
        // 1005, missing SDK user id or token 3016.
        if (!NetworkUtil.hasNetwork(GlobalData.getContext())) {
            AllInServer.getInstance().onPayFail(1000, "net error");
            return;
        }
        // The activity hosts the loading view shown while the order request is in flight.
        Activity activity = ActivityLifeCycleManager.getInstance().getLastActivity();
        if (activity == null) {
            AllInServer.getInstance().onPayFail(1005, "Activity is null");
            return;
        }
        String gameUserId = UserPlugin.getInstance().getSdkUserId();
        String token = UserPlugin.getInstance().getSdkToken();
        if (TextUtils.isEmpty(gameUserId) || TextUtils.isEmpty(token)) {
            AllInServer.getInstance().onPayFail(3016, "user info is null");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put(PAY_PARAM_KEYS[0], model.getAppID());
        params.put(PAY_PARAM_KEYS[1], model.getChannel());
        params.put(PAY_PARAM_KEYS[3], model.getRoleId());
        params.put(PAY_PARAM_KEYS[4], model.getRoleName());
        params.put(PAY_PARAM_KEYS[5], model.getRoleLevel());
        params.put(PAY_PARAM_KEYS[6], model.getServerId());
        params.put(PAY_PARAM_KEYS[7], model.getServerName());
        params.put(PAY_PARAM_KEYS[8], model.getProductId());
        params.put(PAY_PARAM_KEYS[9], model.getProductName());
        params.put(PAY_PARAM_KEYS[10], model.getProductDesc());
        params.put(PAY_PARAM_KEYS[11], model.getPrice() + "");
        params.put(PAY_PARAM_KEYS[12], model.getCoinName());
        params.put(PAY_PARAM_KEYS[13], model.getPayNotifyUrl());
        params.put(PAY_PARAM_KEYS[14], model.getUserIp());
        params.put(PAY_PARAM_KEYS[15], model.getExtension());
        params.put(PAY_PARAM_KEYS[2], gameUserId);
        params.put("sign", model.getSign());

        // Optional fields are added only when set, and checkParams does not look at them, so
        // leaving them out is not an error.
        if(!TextUtils.isEmpty(model.getOrderId())){
            params.put("third_party_trade_no", model.getOrderId());
        }
        if (!TextUtils.isEmpty(model.getPointId())) {
            params.put("point_id", model.getPointId());
        }
        if (!TextUtils.isEmpty(model.getPointCount())) {
            params.put("point_count", model.getPointCount());
        }
        // product_num is sent only for a positive count; 0 or a negative count omits the field.
        if (model.getProductNum() > 0) {
            params.put("product_num", String.valueOf(model.getProductNum()));
        }
        try {
            // Channel extra data is serialised into one JSON string under sdk_payload; an
            // exception here is logged and the order proceeds without it.
            Map<String, String> extraData = payChannel.getExtraData();
            if (extraData != null && extraData.size() > 0) {
                JSONObject sdkPayload = new JSONObject();
                for (Map.Entry<String, String> entry : extraData.entrySet()) {
                    sdkPayload.put(entry.getKey(), entry.getValue());
                }
                params.put("sdk_payload", sdkPayload.toString());
            }
        } catch (Exception e) {
            Flog.e("AllInPay", e.getMessage());
        }
        // 参数不全时checkParams已回调3004，不再下单
        boolean checked = checkParams(params);
        Flog.d("Pay", "check:" + checked);
        if (!checked) {
            return;
        }
        // Shown only after validation passes; each HTTP callback dismisses it at its end.
        final LoadingView loadingView = LoadingView.show(activity, false);
        SDKReport.reportPayBehavior(model.getPrice(), model.getCoinName());

        FormBody.Builder builder = new FormBody.Builder();
        for (HashMap.Entry<String, String> entry : params.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        // The form is posted to the order URL with the kwai_app_id property appended as the app_id
        // query value.
        Request request = OkHttpManager.getDefaultRequestBuild()
                .post(builder.build())
                .url(Constant.getOrderUrl() + "app_id=" + GlobalData.getPropertieByKey("kwai_app_id", ""))
                .build();



        Statics.logPayStart();

        Call call = OkHttpManager.getOkHttpClient(null).newCall(request);
        call.enqueue(new OkHttpManager.OkHttpCallBack("AllInPay", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AllInServer.getInstance().onPayFail(3009, "server order error=>" + e.getMessage());
                Statics.logPreparePayResult(101, e.getMessage() + "", "");
                loadingView.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String tdOrderId = "";
                if (response.isSuccessful()) {
                    String info = response.body().string();
                    if (TextUtils.isEmpty(info)) {
                        Statics.logPreparePayResult(3009, "server order error", "");
                        AllInServer.getInstance().onPayFail(3009, "server order error");
                    } else {
                        try {
                            JSONObject jsonObjectOriginal = new JSONObject(info);
                            // A body with code or message is a status reply: code defaults to 3002
                            // when only message is present, code 1 with non-empty data starts
                            // payment, 119 parks the model for a real-name retry and reports 3023,
                            // and any other code is reported and passed to onPayFail. For example
                            // {"message":"busy"} fails with 3002 and message busy.
                            if (!jsonObjectOriginal.isNull("code") || !jsonObjectOriginal.isNull("message")) {
                                int code = 3002;
                                if (!jsonObjectOriginal.isNull("code")) {
                                    code = jsonObjectOriginal.getInt("code");
                                }
                                String toPayStr = "";
                                if (!jsonObjectOriginal.isNull("data")) {
                                    toPayStr = jsonObjectOriginal.getString("data");
                                }
                                if (code == 1 && !toPayStr.equals("")) {
                                    model.setData(toPayStr);
                                    startPay(model);
                                } else {
                                    String message = info;
                                    if (!jsonObjectOriginal.isNull("message")) {
                                        message = jsonObjectOriginal.getString("message");
                                    }
                                    // 服务端返回：需要搭调起实名认证UI，
                                    if (119 == code) {
                                        Flog.v("pay", "用户未完成实名认证，调起实名认证界面");
                                        pendingPayModel = model;
                                        AllInServer.getInstance().onPayFail(3023, message);
                                    } else {
                                        String param = model.toString();
                                        Flog.v("pay", "pay:fail" + code + " \n params:" + param);
                                        Map<String, String> conttentMap = new HashMap<>();
                                        conttentMap.put("params", param);
                                        conttentMap.put("result", info);
                                        SDKReport.report("allin_sdk_pay_fail", conttentMap);

                                        AllInServer.getInstance().onPayFail(code, message);
                                    }
                                }
                            } else {
                                // A body with neither code nor message is taken whole as the pay
                                // data.
                                model.setData(info);
                                startPay(model);
                            }

                            // Runs after every parsed reply, success or not, only to log the order
                            // number; a missing or unparseable data field leaves tdOrderId empty.
                            String dataStr = jsonObjectOriginal.optString("data");
                            try {
                                JSONObject dataObj = new JSONObject(dataStr);
                                String biz_content = dataObj.getString("biz_content");
                                if (!TextUtils.isEmpty(biz_content)) {
                                    JSONObject bizContentObj = new JSONObject(biz_content);
                                    if (!TextUtils.isEmpty(bizContentObj.optString("out_trade_no"))) {
                                        tdOrderId = bizContentObj.optString("out_trade_no");
                                    }
                                }
                            } catch (Exception e) {
                            }
                            // optInt gives 0 when code is absent, so a plain data reply is logged
                            // as code 0.
                            Statics.logPreparePayResult(jsonObjectOriginal.optInt("code"), jsonObjectOriginal.optString("message"), tdOrderId);

                        } catch (JSONException e) {
                            Flog.logException(e);
                            Statics.logPreparePayResult(3013, "server order json error", "");
                            AllInServer.getInstance().onPayFail(3013, "server order json error");
                        }
                    }
                } else {
                    // A non-2xx status is logged as 101 with status code and reason, and reported
                    // to the game as 3009.
                    Statics.logPreparePayResult(101, response.code() + "_" + response.message(), "");
                    AllInServer.getInstance().onPayFail(3009, "server order error=>" + response.code() + " " + response.message());
                }
                // JSON errors are caught above, so this is also reached after a 3013 failure.
                loadingView.dismiss();
            }
        }));

    }

    public boolean hasPendingPayModel() {
        return pendingPayModel != null;
    }

    /**
     * The pending model is taken, so one real-name result creates one server order.
     */
    public void resumePendingPay() {
        PayModel payModel = pendingPayModel;
        pendingPayModel = null;
        if (payModel != null) {
            // createServerOrder re-runs every check, so a resumed order can still fail with 1000,
            // 1005, 3016 or 3004.
            createServerOrder(payModel);
        }
    }

    public void clearPendingPay() {
        // Drops the parked model without placing an order.
        pendingPayModel = null;
    }

    @Override
    public void init() {
        // The lookup result is kept even when null; the DefaultPluginImpl fallback below is
        // re-checked on every call while payChannel stays null.
        if (!payInitialized) {
            payChannel = PluginsManager.getInstance().getPluginInstance(IPay.class);
            payInitialized = true;
        }
        if (payChannel == null && DefaultPluginImpl.getInstance().hasNoProperties()) {
            payChannel = DefaultPluginImpl.getInstance();
        }
    }

    @Override
    public boolean isSupport(String method) {
        boolean isSupport = false;
        // Resolves the channel lazily so support checks work before an explicit init.
        if (!payInitialized) {
            init();
        }
        if (payChannel == null) {
            Flog.v("PAY", " isSupport :" + method + " false ,pay is null");
        } else if ("".equals(method)) {
            isSupport = true;
        } else if (!"".equals(method)) {
            isSupport = payChannel.isMethodSupport(method);
        }
        return isSupport;
    }

    public void pay(final PayModel model, final AllInPayListener listener) {
        this.payListener = listener;
        Flog.d("PAY", "调用支付");
        Flog.logPay("START", null);
        // A null model or unsupported channel is reported as 1004 to the listener only, not
        // through AllInServer.
        if (model == null || !isSupport("pay")) {
            if (listener != null) {
                listener.onError(1004, "This method does not support");
            }
        } else if (isPayModelValid(model)) {
            // Models that already carry data are refused with 3004 and reported; only orders
            // placed here through createServerOrder proceed.
            if (!TextUtils.isEmpty(model.getData())) {
                Flog.d("PAY", "ServerInfo!=null，调用渠道支付");
                Map<String, String> conttentMap = new HashMap<>();
                conttentMap.put("pay_model", "server");
                SDKReport.report("allin_sdk_pay_fail", conttentMap);
                if (listener != null) {
                    listener.onError(3004, "not support server order");
                }
            } else {
                Flog.d("PAY", "融合SDK下单");
                createServerOrder(model);
            }
        } else if (listener != null) {
            listener.onError(3004, "errorParams:" + model.getErrorMsg());
        }
    }

    private boolean isPayModelValid(PayModel model) {
        return true;
    }

    private boolean checkParams(HashMap<String, String> params) {
        StringBuilder errorKey = new StringBuilder();
        for (String key : PAY_PARAM_KEYS) {
            if (!TextUtils.isEmpty(params.get(key))) {
                // money must also parse to a nonzero integer: a price of 0 puts money on the error
                // list just as a missing key would.
                if (key.equals(PAY_PARAM_KEYS[11]) && Integer.valueOf(params.get(key)) == 0) {
                    errorKey.append(key).append(" ");
                }
            } else {
                errorKey.append(key).append(" ");
            }
        }
        // Any bad key fails the whole order with 3004 through AllInServer, listing every bad key,
        // e.g. params lose:role_id money.
        boolean haveError = errorKey.length() > 0;
        if (haveError) {
            String msg = "params lose:" + errorKey.toString();
            AllInServer.getInstance().onPayFail(3004, msg);
            Flog.d("pay", msg);
            System.out.println("pay " + msg);
        }

        return !haveError;
    }

    public void cash(Activity activity, String params, int cashType, AllInCashListener listener) {
        Flog.d("PAY", "调用取现");
        // The listener is stored only on the supported path; the cast needs a channel that reports
        // cash support to also implement ICash.
        if (!isSupport("cash")) {
            if (listener != null) {
                listener.onCashFailure(1004, "This method does not support");
            }
        } else {
            cashListener = listener;
            ((ICash) payChannel).cash(activity, params, cashType);
        }
    }


    public void showCashList(Activity activity, String params) {
        Flog.d("PAY", "调用取现列表");
        // When cash_list is unsupported, nothing happens and no callback is made.
        if (isSupport("cash_list")) {
            ((ICash) payChannel).showCashList(activity, params);
        }
    }

    public AllInPayListener getPayListener() {
        return payListener;
    }

}
