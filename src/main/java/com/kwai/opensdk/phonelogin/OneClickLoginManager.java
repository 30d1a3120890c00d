/*
 * Runs one-click login through the carrier detected on the device. setActivity creates a provider
 * only when the detected operator appears in the configured list and has parameters, and
 * isAvailable reports whether that happened. getPhoneInfo asks for phone-state permission when
 * needed, then queries the provider off the main thread. login gets a carrier token and exchanges
 * it on a worker thread for a response, which the base class handles. Each final result is
 * reported to analytics.
 */
package com.kwai.opensdk.phonelogin;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.kwai.opensdk.appcheck.GameTokenManager;
import com.kwai.opensdk.common.Analytics;
import com.kwai.opensdk.common.data.PWFreeParam;
import com.kwai.opensdk.common.data.PWFreeType;
import com.kwai.opensdk.common.globalconfig.GlobalConfig;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.PermissionUtil;
import com.kwai.opensdk.common.util.SystemUtil;
import com.kwai.opensdk.phonelogin.pwfree.CMCCPWFree;
import com.kwai.opensdk.phonelogin.pwfree.CUCCPWFree;
import com.kwai.opensdk.phonelogin.pwfree.PhoneStateRequestActivity;
import com.kwai.opensdk.phonelogin.pwfree.base.PWFreeProvider;
import com.kwai.opensdk.phonelogin.pwfree.base.PhoneInfoCallback;
import com.kwai.opensdk.phonelogin.pwfree.base.TokenCallback;

import java.util.HashMap;
import java.util.Map;

public class OneClickLoginManager extends BasePhoneLoginManager {

    /**
     * Null until setActivity finds a supported operator with parameters; isAvailable depends on
     * it.
     */
    private PWFreeProvider provider;

    public OneClickLoginManager() {
    }

    @Override
    public void setActivity(Activity activity) {
        super.setActivity(activity);
        PWFreeType pwFreeType = SystemUtil.getChineseOperator(activity);
        // With no detected operator, setActivity stops without choosing a provider.
        if (pwFreeType == null) {
            Log.d("PhonePWFreeManager", " getChineseOperator is null");
            return;
        }
        Log.d("PhonePWFreeManager", " getChineseOperator is " + pwFreeType);
        PWFreeType[] types = GlobalConfig.getPWFreeOperators();
        Map<PWFreeType, PWFreeParam> paramMap = GlobalConfig.getPWFreeParams();
        // If either config value is missing, setActivity stops before looking at the operators.
        if (types == null || paramMap == null) {
            return;
        }
        for (PWFreeType type : types) {
            if (type.equals(pwFreeType)) {
                if (paramMap.containsKey(type)) {
                    Log.d("PhonePWFreeManager", " paramMap container " + type);
                    // Types other than CMCC and CUCC match no case and create no provider.
                    switch (type) {
                        case CMCC:
                            provider = new CMCCPWFree();
                            break;
                        case CUCC:
                            provider = new CUCCPWFree();
                            break;
                    }
                    if (provider != null) {
                        provider.init(activity, paramMap.get(type));
                    }
                }
                // The loop stops at the first type equal to the operator, whether or not it has
                // parameters.
                break;
            }
        }
    }

    public boolean isAvailable() {
        return provider != null;
    }

    /**
     * When unavailable, the error -10015 is delivered at once on the calling thread. When the
     * permission is held, the provider is queried on the AsyncTask executor. Otherwise a
     * permission activity is shown; a denial reports -10016 and a grant queries the provider.
     */
    public void getPhoneInfo(final PhoneInfoCallback callback) {
        if (!isAvailable()) {
            if (callback != null) {
                callback.onPhoneInfoError(null, 0, -10015, "");
            }
        } else {
            if (PermissionUtil.hasPermission(activity, "android.permission.READ_PHONE_STATE")) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        provider.getPhoneInfo(callback);
                    }
                });
            } else {
                PhoneStateRequestActivity.startActivity(activity, new PhoneStateRequestActivity.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                provider.getPhoneInfo(callback);
                            }
                        });
                    }

                    @Override
                    public void onDenied() {
                        if (callback != null) {
                            callback.onPhoneInfoError(null, 0, -10016, "please set read phone state permission");
                        }
                    }
                });
            }
        }
    }


    /**
     * Requires isAvailable to be true, because provider is used without a check. The loading
     * dialog shown here is closed by an error path, by handleResponse, or by onActivityResult.
     */
    public void login(final int requestCode, final String scope, final LoginViewVisibilityListener listener) {
        super.setRequestListener(requestCode, listener);
        showLoading();
        provider.getToken(new TokenCallback() {
            @Override
            public void onToken(final PWFreeType type, final String token) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Blocking exchange of the carrier token, with the provider's passport app
                        // id and the operator type.
                        String response = GameTokenManager.phoneQuickLogin(activity, token, provider.getParam().getPassportAPPID(), type);
                        // An empty response hides the loading, logs -10002 and reports -10002 to
                        // analytics along with an error text.
                        if (TextUtils.isEmpty(response)) {
                            hideLoading();
                            showErrorTip(-10002, "");
                            // 一键登录最终结果
                            HashMap<String, String> map = new HashMap<>();
                            if (type != null) {
                                map.put("operator", type.getValue() + "");
                            }
                            map.put("result", "-10002");
                            map.put("errorMsg", "http request time out");
                            Analytics.reportEvent("allin_sdk_mobile_quick_login_final_result", map);
                        } else {
                            // Analytics records result 1 for any non-empty response; the server's
                            // own result field is examined only inside handleResponse.
                            handleResponse(requestCode, scope, response);
                            // 一键登录最终结果
                            HashMap<String, String> map = new HashMap<>();
                            if (type != null) {
                                map.put("operator", type.getValue() + "");
                            }
                            map.put("result", 1 + "");
                            Analytics.reportEvent("allin_sdk_mobile_quick_login_final_result", map);
                        }
                    }
                });
            }

            @Override
            public void onTokenError(final PWFreeType type, int code, String msg) {
                hideLoading();
                showErrorTip(code, msg);
                // 一键登录最终结果
                HashMap<String, String> map = new HashMap<>();
                if (type != null) {
                    map.put("operator", type.getValue() + "");
                }
                map.put("result", code + "");
                map.put("errorMsg", msg);
                Analytics.reportEvent("allin_sdk_mobile_quick_login_final_result", map);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void release() {
        if (isAvailable()) {
            provider.release();
        }
        super.release();
    }

}
