/*
 * Singleton that receives the outcomes of the login, bind, logout, payment, cash-out and real-name
 * flows. For each outcome it records a report through Statics or SDKReport, updates the login
 * state in UserPlugin, and passes the result on the UI thread through ThreadUtil.executeUI to the
 * listener registered on UserPlugin or PayPlugin. Login starts at checkUserInfo, which moves the
 * work to a background task. checkUserInfoAsync either parses the supplied JSON directly for
 * channel "ks" or posts it to the login URL. parseLoginResult then turns the reply into a
 * LoginResponse, saves the account, and dispatches success, switch or error. The failure helpers
 * map some codes to fixed report results before notifying listeners. Several methods also write a
 * Check record for the current flow step.
 */
package com.kwai.opensdk.allin.internal.server;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.kwai.allin.annotation.Check;
import com.kwai.allin.annotation.ForCheck;
import com.kwai.allin.annotation.NeedCheck;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.enums.LoginStatusType;
import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.listener.AllInRealNameListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.client.model.PayResultModel;
import com.kwai.opensdk.allin.client.model.User;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.Statics;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.manager.UserInfoManager;
import com.kwai.opensdk.allin.internal.plugins.PayPlugin;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.push.PushImpl;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

@NeedCheck
public class AllInServer {
    private AllInServer() {
    }

    /**
     * Created eagerly and reached only through getInstance, since the constructor is private.
     */
    private static final AllInServer server = new AllInServer();

    public static final String TAG = "SERVER";

    public static AllInServer getInstance() {
        return server;
    }

    /**
     *
     * @param response 回包的result数据
     * @param params 登录请求的参数
     */
    @ForCheck(model = "登录", function = "",
            current = "parse_result", next = {"login_success", "login_cancel", "login_fail"},
            expect = "login_success")
    private LoginResponse parseLoginResult(String response, String params, boolean isSwitchAccount) {
        // The JSON repeats the @ForCheck values above, so keep the two in agreement when editing
        // either.
        Check.write("{\"next\":[\"login_success\",\"login_cancel\",\"login_fail\"],\"expect\":[\"login_success\"],\"current\":\"parse_result\",\"_method\":\"parseLoginResult\",\"function\":\"\",\"model\":\"登录\"}");
        // isRefresh only selects report type "2" instead of "1". Params that are not JSON are
        // logged and treated as false.
        boolean isRefresh = false;
        try {
            isRefresh = new JSONObject(params).optBoolean("loginByRefreshToken");
        } catch (Exception e) {
            Flog.e(TAG, e.getMessage());
        }
        // A null or empty reply, which includes a failed HTTP call, is reported as 2010 through
        // onLoginFail. That call also sets NONE_LOGIN and notifies the user listener.
        if (TextUtils.isEmpty(response)) {
            onLoginFail(2010, "result is null userInfo:" + params);
            return null;
        }

        try {
            JSONObject responseJson = new JSONObject(response);
            // 登陆结果
            int loginResult = responseJson.getInt("result");
            // isNull is true for both an absent key and a JSON null, so either case gives "". This
            // message reaches onError when login fails.
            String errorMessage = responseJson.isNull("error_msg") ? "" : responseJson.getString("error_msg");
            LoginResponse loginResponse = null;
            // Any other result, for example 0, takes the else branch. That branch reports 2010,
            // sets NONE_LOGIN and leaves loginResponse null, so the listener later gets
            // onError(loginResult, errorMessage).
            if (loginResult == 1) {  // 登陆成功了
                loginResponse = new LoginResponse();
                boolean needCertification = needCertification(responseJson);
                boolean isNewUser = responseJson.optBoolean("new_user");
                loginResponse.setNeedCertification(needCertification);
                // These required fields are read before saveLoginState. If one is missing, the
                // JSONException aborts with 2008 before any login state changes.
                String sdkUserId = responseJson.getString("game_id");
                String sdkToken = responseJson.getString("game_token");
                String sdkTokenSign = responseJson.getString("token_sign");
                String openId = responseJson.optString("open_id");
                AccountModel model = new AccountModel();
                model.setSdkUserId(sdkUserId);
                model.setSdkToken(sdkToken);
                model.setSdkTokenSign(sdkTokenSign);
                model.setNewUser(isNewUser);
                // The raw request params are attached to the account only in debug builds.
                if (Constant.DEBUG) {
                    model.setExtension(params);
                }
                loginResponse.setAccountModel(model);
                loginResponse.setOpenId(openId);
                // Order matters: the user is looked up, then saved together with the model, then
                // the status is set to success, and only then is TaskDespatchManager notified, so
                // dispatched tasks see the saved login.
                User user = UserInfoManager.queryUserInfo(sdkUserId, sdkToken);
                UserPlugin.getInstance().saveLoginState(model, user);
                UserPlugin.getInstance().setLoginStatus(LoginStatusType.LOGIN_SUCCESSED);
                TaskDespatchManager.onLoginSuccess();
                Map<String, String> data = new HashMap<>();
                data.put("result", "1");
                data.put("type", isRefresh ? "2" : "1");
                Statics.logAllinLoginResult(data);
            } else {
                Map<String, String> data = new HashMap<>();
                data.put("result", "2010");
                data.put("type", isRefresh ? "2" : "1");
                Statics.logAllinLoginResult(data);
                UserPlugin.getInstance().setLoginStatus(LoginStatusType.NONE_LOGIN);
            }

            // Runs after both success and server-side failure, but not when the reply fails to
            // parse.
            PushImpl.reportToken(); // 上报推送token
            Flog.d("登录", "登入结束，是否成功:" + (loginResult == 1) + " 是否是切换帐号：" + isSwitchAccount);

            // Copied to a final local so the anonymous Runnable can read it.
            LoginResponse finalModel = loginResponse;
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    // Without a listener nothing is delivered, but the login state set above
                    // stays.
                    if (UserPlugin.getInstance().getUserListener() != null) {
                        Flog.d("login", "call listener");
                        // Three outcomes: a successful response without certification goes to
                        // switch or login success; a response that needs certification gets
                        // onError(-100300101); a null response gets the server's result code and
                        // message.
                        if (finalModel != null && !finalModel.isNeedCertification()) {
                            if (isSwitchAccount) {
                                onSwitchSuccess(finalModel.getAccountModel());
                            } else {
                                onLoginSuccess(finalModel.getAccountModel());
                            }
                        } else if (finalModel != null && finalModel.isNeedCertification()) {
                            UserPlugin.getInstance().getUserListener().onError(-100300101, "you need certification");
                        } else {
                            // 登入失败了
                            UserPlugin.getInstance().getUserListener().onError(loginResult, errorMessage);
                        }
                    }
                }
            });
            return loginResponse;
        } catch (JSONException e) {
            // Any JSONException, including the required fields above, ends here and becomes
            // onLoginFail(2008), which resets the status and notifies the listener.
            Flog.d(TAG, "json error:" + response);
            Flog.logException(e);
            e.printStackTrace();
            onLoginFail(2008, "Server result JSON error");
        }
        return null;
    }

    private boolean needCertification(JSONObject object) {
        return false;
    }

    /**
     * Reports result 2 with the order id, then sends the pay listener onError(payCode, "error").
     * If building the extension fails, it is logged and the report goes out without it.
     */
    public void checkOrderInfo(final int payCode, final PayModel payModel) {
        Map<String, String> data = new HashMap<>();
        data.put("result", String.valueOf(2));
        try {
            data.put("extension", new JSONObject().put("order_id", payModel.getOrderId()).toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        Statics.logPayResult(data);
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInPayListener payListener = PayPlugin.getInstance().getPayListener();
                if (payListener != null) {
                    payListener.onError(payCode, "error");
                }
            }
        });
    }


    @ForCheck(model = "支付", function = "pay",
            current = "pay_finish", expect = "pay_finish")
    public void checkPayInfo(String response, String json, PayResultModel payResultModel) {
        Check.write("{\"expect\":[\"pay_finish\"],\"current\":\"pay_finish\",\"_method\":\"checkPayInfo\",\"function\":\"pay\",\"model\":\"支付\"}");
        if (payResultModel == null) {
            payResultModel = new PayResultModel();
        }

        payResultModel.setExtension(json);
        Map<String, String> data = new HashMap<>();
        data.put("result", "1");
        data.put("extension", payResultModel.toJSON());
        Statics.logPayResult(data);
        final PayResultModel finalModel = payResultModel;
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInPayListener payListener = PayPlugin.getInstance().getPayListener();
                if (payListener != null) {
                    payListener.finish(finalModel);
                }
            }
        });
    }

    /**
     * Returns at once, and the outcome arrives only through listeners. checkUserInfoAsync makes a
     * blocking HTTP call, so direct callers must stay off the main thread.
     */
    public void checkUserInfo(final String channel, final String json, final boolean isSwitchAccount) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                checkUserInfoAsync(channel, json, isSwitchAccount);
            }
        });
    }

    public LoginResponse checkUserInfoAsync(String channel, String json, boolean isSwitchAccount) {
        String response = null;
        LoginResponse loginResponse = null;
        // With no network type the login stops with code 1000, which onLoginFail reports as result
        // "101".
        if (NetworkUtil.getNetWorkType(GlobalData.getContext()) == null) {
            onLoginFail(1000, "net error");
            return null;
        } else {
            // For "ks", json is already the login reply, so it is passed both as the reply and as
            // the params.
            if ("ks".equals(channel)) {
                loginResponse = parseLoginResult(json, json, isSwitchAccount);
            } else {
                Map<String, String> map = new HashMap<>();
                map.put("platform", channel);
                // The query carries the channel as "platform" and the app id from the SDK
                // properties; json itself is the POST body.
                map.put("app_id", (String) GlobalData.getProperties().get("kwai_app_id"));
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);
                Request.Builder requestBuild = OkHttpManager.getDefaultRequestBuild().post(requestBody).url(OkHttpManager.buildUrl(Constant.getLoginUrl(), map));

                try {
                    Response responseRequest = OkHttpManager.getOkHttpClient(null).newCall(requestBuild.build()).execute();
                    // A non-2xx reply is logged and closed, and an exception is logged; both leave
                    // response null, so parseLoginResult reports 2010.
                    if (responseRequest != null && responseRequest.isSuccessful()) {
                        response = responseRequest.body().string();
                    } else if (responseRequest != null) {
                        response = null;
                        Flog.e(TAG, "登录失败:" + responseRequest.code() + "  " + responseRequest.message());
                        responseRequest.close();
                    }
                } catch (Exception e) {
                    response = null;
                    Flog.e(TAG, e.getMessage());
                    Flog.logException(e);
                }
                loginResponse = parseLoginResult(response, json, isSwitchAccount);
            }

            return loginResponse;
        }
    }

    /**
     * Report mapping: 2007 gives "100", 1000 gives "101", and any other code is reported as itself
     * with msg. The listener always gets the original code and msg.
     */
    public void onBindFail(final int code, final String msg) {
        if (code == 2007) {
            Map<String, String> data = new HashMap<>();
            data.put("result", "100");
            data.put("error_msg", "cancel by user");
            SDKReport.report("allin_sdk_bind", data);
        } else if (code == 1000) {
            Map<String, String> data = new HashMap<>();
            data.put("result", "101");
            data.put("error_msg", "net work error");
            SDKReport.report("allin_sdk_bind", data);
        } else {
            Map<String, String> data = new HashMap<>();
            data.put("result", String.valueOf(code));
            data.put("error_msg", msg);
            SDKReport.report("allin_sdk_bind", data);
        }

        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInUserListener userListener = UserPlugin.getInstance().getUserListener();
                if (userListener != null) {
                    userListener.onError(code, msg);
                }
            }
        });
    }

    /**
     * The account is rebuilt from the current game id and token in AllInSDKClient; no token sign
     * is set.
     */
    public void onBindSuccess() {
        Map<String, String> data = new HashMap<>();
        data.put("result", "1");
        SDKReport.report("allin_sdk_bind", data);

        final AccountModel model = new AccountModel();
        model.setSdkUserId(AllInSDKClient.getGameId());
        model.setSdkToken(AllInSDKClient.getGameToken());
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInUserListener userListener = UserPlugin.getInstance().getUserListener();
                if (userListener != null) {
                    userListener.onSuccess(model);
                }
            }
        });
    }

    @ForCheck(model = "提现", function = "",
            current = "cash_cancel", expect = {"cash_success", "cash_cancel"})
    public void onCashCancel(final String result) {
        Check.write("{\"expect\":[\"cash_success\",\"cash_cancel\"],\"current\":\"cash_cancel\",\"_method\":\"onCashCancel\",\"function\":\"\",\"model\":\"提现\"}");
        // Each cash callback only forwards its result to the cash listener on the UI thread, if
        // one is set.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                if (PayPlugin.getInstance().getCashListener() != null) {
                    PayPlugin.getInstance().getCashListener().onCashCancel(result);
                }
            }
        });
    }

    public void onCashFail(final int code, final String msg) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                if (PayPlugin.getInstance().getCashListener() != null) {
                    PayPlugin.getInstance().getCashListener().onCashFailure(code, msg);
                }
            }
        });
    }

    @ForCheck(model = "提现", function = "",
            current = "cash_success", expect = {"cash_success", "cash_cancel"})
    public void onCashSuccess(final String result) {
        Check.write("{\"expect\":[\"cash_success\",\"cash_cancel\"],\"current\":\"cash_success\",\"_method\":\"onCashSuccess\",\"function\":\"\",\"model\":\"提现\"}");
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                if (PayPlugin.getInstance().getCashListener() != null) {
                    PayPlugin.getInstance().getCashListener().onCashSuccess(result);
                }
            }
        });
    }

    public void onLoginFail(final int code, final String msg) {
        // The status is reset before reporting, so it is already NONE_LOGIN when the listener
        // runs.
        UserPlugin.getInstance().setLoginStatus(LoginStatusType.NONE_LOGIN);
        // Example: 2009 is reported as "100", 1000 as "101", and 2008 as "2008" with its message.
        if (code == 2007 || code == 2009) {
            Map<String, String> data = new HashMap<>();
            data.put("result", "100");
            data.put("error_msg", "cancel by user");
            Statics.logAllinLoginResult(data);
        } else if (code == 1000) {
            Map<String, String> data = new HashMap<>();
            data.put("result", "101");
            data.put("error_msg", "net work error");
            Statics.logAllinLoginResult(data);
        } else {
            Map<String, String> data = new HashMap<>();
            data.put("result", String.valueOf(code));
            data.put("error_msg", msg);
            Statics.logAllinLoginResult(data);
        }

        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInUserListener userListener = UserPlugin.getInstance().getUserListener();
                if (userListener != null) {
                    userListener.onError(code, msg);
                }
            }
        });
    }

    /**
     * 登出成功
     */
    @ForCheck(model = "登出", function = "logoff",
            current = "logoff_success", expect = "logoff_success")
    public void onLoginOut() {
        Check.write("{\"expect\":[\"logoff_success\"],\"current\":\"logoff_success\",\"_method\":\"onLoginOut\",\"function\":\"logoff\",\"model\":\"登出\"}");
        // The status changes at once. The saved login state is cleared on the UI thread only after
        // onLogout, so the listener can still read it during that callback.
        UserPlugin.getInstance().setLoginStatus(LoginStatusType.NONE_LOGIN);
        Map<String, String> data = new HashMap<>();
        data.put("result", "1");
        SDKReport.report("allin_sdk_logout", data);
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInUserListener userListener = UserPlugin.getInstance().getUserListener();
                if (userListener != null) {
                    userListener.onLogout();
                }
                UserPlugin.getInstance().clearLoginState();
            }
        });
    }

    /**
     * 登出失败
     */
    public void onLoginOutFail(final int code, final String msg) {
        // Reports the code and message, and leaves the login status unchanged.
        Map<String, String> data = new HashMap<>();
        data.put("result", "" + code);
        data.put("error_msg", msg);
        SDKReport.report("allin_sdk_logout", data);

        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInUserListener userListener = UserPlugin.getInstance().getUserListener();
                if (userListener != null) {
                    userListener.onError(code, msg);
                }
            }
        });
    }

    @ForCheck(model = "登录", function = "",
            current = "login_success", next = {"login_success", "login_cancel", "login_fail"}, expect = "login_success")
    public void onLoginSuccess(AccountModel accountModel) {
        Check.write("{\"next\":[\"login_success\",\"login_cancel\",\"login_fail\"],\"expect\":[\"login_success\"],\"current\":\"login_success\",\"_method\":\"onLoginSuccess\",\"function\":\"\",\"model\":\"登录\"}");
        // Calls the listener directly on the current thread, so it must not be null.
        // parseLoginResult calls this method from its UI runnable after the null check.
        UserPlugin.getInstance().getUserListener().onSuccess(accountModel);
    }

    public void onPayFail(final int code, final String msg) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                // Code 3023 does not reach the pay listener. It calls registerRealName with a null
                // listener and does not clear the pending payment here. Every other code clears it
                // and then notifies the pay listener.
                if (3023 == code) {
                    UserPlugin.getInstance().registerRealName((AllInRealNameListener) null);
                } else {
                    PayPlugin.getInstance().clearPendingPay();
                    AllInPayListener payListener = PayPlugin.getInstance().getPayListener();
                    if (payListener != null) {
                        payListener.onError(code, msg);
                    }
                }
            }
        });

        // Reporting runs on the calling thread. 3003 is reported as "100", 3020 or 1000 as "101",
        // 3024 as "102", and any other code as itself with msg.
        if (code == 3003) {
            Map<String, String> data = new HashMap<>();
            data.put("result", "100");
            data.put("error_msg", "cancel by user");
            Statics.logPayResult(data);
        } else if (code == 3020 || code == 1000) {
            Map<String, String> data = new HashMap<>();
            data.put("result", "101");
            data.put("error_msg", "cancel by user");
            Statics.logPayResult(data);
        } else if (code == 3024) {
            Map<String, String> data = new HashMap<>();
            data.put("result", "102");
            data.put("error_msg", "pay error exit");
            Statics.logPayResult(data);
        } else {
            Map<String, String> data = new HashMap<>();
            data.put("result", String.valueOf(code));
            data.put("error_msg", msg);
            Statics.logPayResult(data);
        }
    }

    public void onQueryResult(final int code, final String data) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInRealNameListener listener = UserPlugin.getInstance().getRealNameListener();
                if (listener != null) {
                    // Code 0 delivers data as the query result; any other code passes the same
                    // data as the error message.
                    if (code == 0) {
                        listener.onQueryResult(data);
                    } else {
                        listener.onError(code, data);
                    }
                }
            }
        });
    }

    /**
     * 实名认证结果回调接口：
     *
     * 支付流程中的实名认证结果交给支付继续处理，
     * 否则回调给UserPlugin里的实名认证监听。
     */
    public void onRealNameResult(final int code, final String msg) {
        if (PayPlugin.getInstance().hasPendingPayModel()) { // 主动调用支付之后的实名认证结果， 将不会调UserPlugin里面的实名认证回调， 这个是支付的回调
            // resumePendingPay runs on the calling thread. A failure becomes onPayFail(3022),
            // which clears the pending payment and notifies the pay listener, so the real-name
            // listener is not called in this branch.
            if (code == 0) {
                PayPlugin.getInstance().resumePendingPay();
            } else {
                getInstance().onPayFail(3022, "pay fail:" + msg);
            }
        } else { // 非支付流程中的实名认证结果
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    AllInRealNameListener listener = UserPlugin.getInstance().getRealNameListener();
                    if (listener != null) {
                        if (code == 0) {
                            listener.onSuccess();
                        } else {
                            listener.onError(code, msg);
                        }
                    }
                }
            });
        }
    }

    /**
     * 切换账号成功回调
     */
    public void onSwitchSuccess(AccountModel model) {
        // Like onLoginSuccess, this calls the listener directly and expects it to be non-null; it
        // writes no Check record.
        UserPlugin.getInstance().getUserListener().onSwitchAccount(model);
    }
}
