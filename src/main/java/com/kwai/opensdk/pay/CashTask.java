/*
 * Runs withdrawal requests against the game server for a token-holding user. Each entry point
 * first checks the params and the activity, then does its network work on a worker thread through
 * ThreadUtil.execute. call adds game_id and game_token as cookie headers, requests the base URL
 * plus a path and parses the JSON reply. cash posts a withdraw id and amount; showCashList fetches
 * records and shows them in a dialog. Every failure goes through fail, which calls the listener on
 * the UI thread. When call returns null it has already reported the failure, so callers just stop.
 */
package com.kwai.opensdk.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.kwai.opensdk.certification.CertificationManager;
import com.kwai.opensdk.common.ApiConfig;
import com.kwai.opensdk.common.util.NetUtil;
import com.kwai.opensdk.common.util.NetworkUtil;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.common.util.ThreadUtil;
import com.kwai.opensdk.pay.cash.CashGlobalData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A withdrawal of the logged-in user, and the list of the user's withdrawals. Both go to the game
 * server; the outcome reaches the callback on the main thread.
 */
public class CashTask {
    /**
     * The SDK's own negative codes; server result codes that are not 1 are passed on unchanged.
     */
    public static final int ERROR_NOT_LOGIN = -100;
    public static final int ERROR_PARAMS = -1001;
    public static final int ERROR_NETWORK = -1000;
    public static final int ERROR_TIMEOUT = -10002;

    private final CashParams params;
    private final ICashListener callback;

    public CashTask(CashParams params, ICashListener callback) {
        this.params = params;
        this.callback = callback;
    }

    /**
     * The server answers with the WeChat app id the money goes to, and whether it went out.
     */
    public void cash(final Activity activity) {
        if (!checkParams(activity)) {
            return;
        }
        // The three-argument CashParams leaves amount at 0, which is rejected here, so that form
        // only suits showCashList.
        if (params.amount <= 0) {
            fail(ERROR_PARAMS, "amount invalid");
            return;
        }
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> form = new HashMap<String, String>();
                form.put("withdraw_id", params.orderId);
                form.put("amount", String.valueOf(params.amount));
                JSONObject json = call(activity, "/game/cash/withdraw", form, true);
                // Null means call has already reported no network or no usable response.
                if (json == null) {
                    return;
                }
                // The WeChat app id is passed on whenever present, even when the withdrawal itself
                // failed.
                if (!TextUtils.isEmpty(json.optString("wx_app_id"))) {
                    CashGlobalData.notifyWxAppId(json.optString("wx_app_id"));
                }
                // Only result 1 is success; a missing result reads as 0 and is reported as failure
                // code 0.
                if (json.optInt("result") == 1) {
                    ThreadUtil.executeUI(new Runnable() {
                        @Override
                        public void run() {
                            callback.onWithdrawSuccess(params.orderId);
                        }
                    });
                } else {
                    fail(json.optInt("result"), json.optString("error_msg"));
                }
            }
        });
    }

    /**
     * Shows the user's withdrawals; closing the list reports a cancel.
     */
    public void showCashList(final Activity activity) {
        if (!checkParams(activity)) {
            return;
        }
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> query = new HashMap<String, String>();
                // A null order id is sent as an empty string; cash sends its order id as given.
                query.put("withdraw_id", params.orderId == null ? "" : params.orderId);
                JSONObject json = call(activity, "/game/cash/list", query, false);
                if (json == null) {
                    return;
                }
                if (json.optInt("result") != 1) {
                    fail(json.optInt("result"), json.optString("error_msg"));
                    return;
                }
                JSONArray records = json.optJSONArray("records");
                final StringBuilder text = new StringBuilder();
                // A null records array skips the loop, so the empty-list text is shown. Each
                // record adds a line such as "w1  100  done" for withdraw_id w1, amount 100 and
                // status done.
                for (int i = 0; records != null && i < records.length(); i++) {
                    JSONObject record = records.optJSONObject(i);
                    text.append(record.optString("withdraw_id")).append("  ")
                            .append(record.optInt("amount")).append("  ")
                            .append(record.optString("status")).append('\n');
                }
                ThreadUtil.executeUI(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity is finishing, no dialog can be shown, so this is
                        // reported as a cancel instead.
                        if (activity.isFinishing()) {
                            callback.onWithdrawCancel(params.orderId);
                            return;
                        }
                        // trim drops the final newline. Any dismissal, by the button or otherwise,
                        // reports a cancel with the order id.
                        new AlertDialog.Builder(activity)
                                .setTitle(ResourceManager.getString(activity, "kwai_cash_list_title"))
                                .setMessage(text.length() == 0 ? ResourceManager.getString(activity, "kwai_cash_list_empty") : text.toString().trim())
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        callback.onWithdrawCancel(params.orderId);
                                    }
                                })
                                .setPositiveButton(ResourceManager.getString(activity, "kwai_tip_normal_i_know"), null)
                                .show();
                    }
                });
            }
        });
    }

    /**
     * The login check comes first, so missing credentials report ERROR_NOT_LOGIN even when the
     * activity is also null.
     */
    private boolean checkParams(Activity activity) {
        if (params == null || TextUtils.isEmpty(params.gameId) || TextUtils.isEmpty(params.gameToken)) {
            fail(ERROR_NOT_LOGIN, "not login");
            return false;
        }
        if (activity == null) {
            fail(ERROR_PARAMS, "activity is null");
            return false;
        }
        return true;
    }

    /**
     * Blocking; null after it reported the failure.
     */
    private JSONObject call(Activity activity, String path, Map<String, String> params, boolean post) {
        // A null network type is taken as offline, and nothing is sent.
        if (NetworkUtil.getNetWorkType(activity) == null) {
            fail(ERROR_NETWORK, "no network");
            return null;
        }
        Map<String, String> cookies = new HashMap<String, String>();
        // this.params names the CashParams field, because the method parameter of the same name is
        // the request map.
        cookies.put("game_id", this.params.gameId);
        cookies.put("game_token", this.params.gameToken);
        Map<String, String> headers = CertificationManager.buildCookieHeaders(activity, cookies);
        String url = ApiConfig.getBaseUrl() + path;
        String response = post ? NetUtil.postFrom(url, params, headers) : NetUtil.get(url, params, headers);
        try {
            // An empty reply and unparsable JSON both fall through to the same ERROR_TIMEOUT
            // report.
            if (!TextUtils.isEmpty(response)) {
                return new JSONObject(response);
            }
        } catch (Exception ignored) {
        }
        fail(ERROR_TIMEOUT, "server no response");
        return null;
    }

    private void fail(final int code, final String msg) {
        // Posted to the UI thread, so listeners are always called on the main thread, even from
        // the worker.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                callback.onWithdrawFailure(code, msg);
            }
        });
    }
}
