/*
 * Hands an order to the pay gateway and reports the outcome to the pay listeners through PayTask.
 * start packs the order into the Intent; onCreate unpacks it, shows a paying message, and either
 * reports invalid params or calls queryGateway(true). The worker thread posts the order with the
 * user's cookies, and handleResponse maps the reply to a failure, to success for status 2 or 3, to
 * opening the cashier page, or to not paid. report uses the reported flag under a lock so it runs
 * once, then finishes the page on the UI thread. GatewayH5PayActivity overrides queryGateway and
 * calls this one with false when the user leaves, so a second check cannot open another cashier.
 */
package com.kwai.opensdk.pay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.certification.CertificationManager;
import com.kwai.opensdk.common.ApiConfig;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.NetUtil;
import com.kwai.opensdk.common.util.NetworkUtil;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.common.util.ThreadUtil;
import com.kwai.opensdk.pay.PayOrder;
import com.kwai.opensdk.pay.PayTask;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The pay page: it hands the order to the pay gateway and reports what the gateway holds for it,
 * paid (status 2 or 3) or not. When the gateway answers with a cashier page, that page is shown
 * first ({@link GatewayH5PayActivity}) and the order is checked when it closes.
 */
public class GatewayPayActivity extends Activity {
    private static final String TAG = "GatewayPayActivity";
    /**
     * Package-private so GatewayH5PayActivity reads the same extras.
     */
    static final String EXTRA_ORDER = "extra_pay_order";
    static final String EXTRA_CASHIER_URL = "extra_cashier_url";

    protected PayOrder order;
    /**
     * Guards report so it runs once; it is also set when the page hands off to the cashier, whose
     * own instance then reports.
     */
    private boolean reported;

    public static void start(Activity activity, PayOrder order) {
        Intent intent = new Intent(activity, GatewayPayActivity.class);
        intent.putExtra(EXTRA_ORDER, order.toBundle());
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives an empty PayOrder, which fails the isValid check below.
        order = PayOrder.fromBundle(getIntent().getBundleExtra(EXTRA_ORDER));
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(ResourceManager.getString(this, "kwai_pay_paying"));
        setContentView(text);
        if (!order.isValid()) {
            report(PayTask.ERROR_PARAMS, "pay params invalid", "", "");
            return;
        }
        // true lets this first check open the cashier page when the gateway offers one.
        queryGateway(true);
    }

    /**
     * Posts the order to the gateway on a worker thread and reports its state.
     */
    protected void queryGateway(final boolean mayOpenCashier) {
        // The network call runs off the main thread, so handleResponse and report also run there
        // and post UI work with runOnUiThread.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                String response = postOrder();
                handleResponse(response, mayOpenCashier);
            }
        });
    }

    private String postOrder() {
        // With no network the result is null, which handleResponse reports as ERROR_NETWORK.
        if (NetworkUtil.getNetWorkType(this) == null) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("merchant_id", order.mMerchantId);
        params.put("biz_content", order.mBizContent);
        params.put("timestamp", String.valueOf(order.mTimestamp));
        params.put("sign", order.mSign);
        params.put("version", order.mVersion);
        params.put("format", order.mFormat);
        Map<String, String> cookies = new HashMap<String, String>();
        GameToken token = KwaiAPIFactory.getGameToken();
        // Without a game token the request goes out with no game cookies.
        if (token != null) {
            cookies.put("game_id", token.getGameId());
            cookies.put("game_token", token.getGameToken());
        }
        return NetUtil.postFrom(ApiConfig.getBaseUrl() + "/game/pay/gateway", params,
                CertificationManager.buildCookieHeaders(this, cookies));
    }

    private void handleResponse(String response, boolean mayOpenCashier) {
        if (TextUtils.isEmpty(response)) {
            report(PayTask.ERROR_NETWORK, "pay gateway no response", "", "");
            return;
        }
        try {
            JSONObject json = new JSONObject(response);
            String provider = json.optString("provider");
            String tradeNo = json.optString("out_trade_no");
            // optInt gives 0 when a key is missing, so a reply without result is reported as
            // failure code "0". For example, {"result":5,"error_msg":"x"} reports code "5" with
            // message "x".
            int result = json.optInt("result");
            int status = json.optInt("status");
            if (result != 1) {
                report(String.valueOf(result), json.optString("error_msg"), provider, tradeNo);
            } else if (status == 2 || status == 3) {
                report(null, null, provider, tradeNo);
            } else if (mayOpenCashier && !TextUtils.isEmpty(json.optString("cashier_url"))) {
                Intent intent = new Intent(this, GatewayH5PayActivity.class);
                intent.putExtra(EXTRA_ORDER, order.toBundle());
                intent.putExtra(EXTRA_CASHIER_URL, json.optString("cashier_url"));
                startActivity(intent);
                // This instance gives up reporting, because the outcome now comes from the cashier
                // page's own check.
                reported = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            } else {
                report(PayTask.ERROR_NOT_PAID, "order not paid", provider, tradeNo);
            }
        } catch (Exception e) {
            Log.e(TAG, "pay gateway response " + e.getMessage());
            report(PayTask.ERROR_NETWORK, "pay gateway bad response", "", "");
        }
    }

    /**
     * Reports once and closes the page; a null code is success.
     */
    protected void report(String code, String msg, String provider, String tradeNo) {
        // Check-and-set under the lock, so two threads cannot both report.
        synchronized (this) {
            if (reported) {
                return;
            }
            reported = true;
        }
        if (code == null) {
            PayTask.notifySuccess(provider, tradeNo);
        } else {
            PayTask.notifyFailure(code, msg, provider);
        }
        // finish runs on the UI thread because report is usually called from the worker.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }
}
