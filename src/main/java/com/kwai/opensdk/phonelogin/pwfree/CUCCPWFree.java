/*
 * Adapts UniAccountHelper to the PWFreeProvider contract under type CUCC, giving password-free
 * login a phone number or an access token. The helper receives the app id and key once in init;
 * later calls pass only the activity and a ResultListener. Each request runs the same release and
 * parameter guards as the CMCC provider, then parses the helper's reply string as JSON, where
 * resultCode 0 is the only success and any parse failure becomes -10014. A release flag that the
 * listeners also read suppresses callbacks for replies arriving after release.
 */
package com.kwai.opensdk.phonelogin.pwfree;

import android.app.Activity;
import android.text.TextUtils;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.data.PWFreeParam;
import com.kwai.opensdk.common.data.PWFreeType;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.phonelogin.pwfree.base.PWFreeProvider;
import com.kwai.opensdk.phonelogin.pwfree.base.PhoneInfoCallback;
import com.kwai.opensdk.phonelogin.pwfree.base.TokenCallback;
import com.unicom.xiaowo.account.shield.ResultListener;
import com.unicom.xiaowo.account.shield.UniAccountHelper;

import org.json.JSONObject;

public class CUCCPWFree implements PWFreeProvider {
    private static final String TAG = "CUCCPWFree";
    UniAccountHelper mAuthHelper;
    Activity mActivity;
    PWFreeParam mPWFreeParam;
    boolean mHasRelease;

    @Override
    public void init(Activity context, PWFreeParam data) {
        mActivity = context;
        mPWFreeParam = data;
        mAuthHelper = UniAccountHelper.getInstance();
        // The helper is initialised only when a param is present. With a null param every request
        // is rejected as -10010 before the helper is used, so the skipped init is never relied on.
        if (mPWFreeParam != null) {
            mAuthHelper.init(mActivity, mPWFreeParam.getAppId(), mPWFreeParam.getAppKey());
        }
    }



    public PWFreeType getType() {
        return PWFreeType.CUCC;
    }

    /**
     * 这里只做简单的校验
     */
    @Override
    public void getPhoneInfo(final PhoneInfoCallback clientCallback) {
        // Checked first because release nulls mActivity; otherwise a released provider would fall
        // into the -10010 branch below.
        if (mHasRelease) { // 在执行任务的时候已经调用了release方法
            if (clientCallback != null) {
                clientCallback.onPhoneInfoError(
                        getType(),
                        0,
                        -10011,
                        ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_pwfree_has_release")
                );
            }
            return;
        }
        // Text is resolved through KwaiAPIFactory's context because mActivity may be null on this
        // path.
        if (mActivity == null || mPWFreeParam == null || mPWFreeParam.isInvalid()) {
            if (clientCallback != null) {
                clientCallback.onPhoneInfoError(
                        getType(),
                        0,
                        -10010,
                        ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_pwfree_param_invalid")
                );
            }
            Log.v(TAG, " getPhoneInfo error " +
                    (mActivity == null ? "activity is null" : "") + " " +
                    ((mPWFreeParam == null || TextUtils.isEmpty(mPWFreeParam.getAppId())) ? "  appid is null " : "") + "" +
                    ((mPWFreeParam == null || TextUtils.isEmpty(mPWFreeParam.getAppKey()))  ? " appkey is null " : ""));
            return;
        }
        ResultListener listener = new ResultListener() {
            @Override
            public void onResult(String resultStr) {
                // Replies that arrive after release are dropped without any callback.
                if (mHasRelease) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(resultStr);
                    String msg = json.optString("resultMsg");
                    int code = json.optInt("resultCode");
                    String phone = "";
                    // resultData is itself a JSON string and is parsed only when non-empty. For
                    // example, a reply with resultCode 0 and no resultData calls onPhoneInfo with
                    // an empty phone instead of throwing.
                    if (!TextUtils.isEmpty(json.optString("resultData"))) {
                        phone = new JSONObject(json.optString("resultData")).optString("mobile");
                    }
                    // Nonzero codes go to the client unchanged together with resultMsg, flagged 1
                    // as a helper-side error. The CMCC provider instead maps such codes to -10013.
                    switch (code) {
                        case 0:
                            if (clientCallback != null) {
                                clientCallback.onPhoneInfo(getType(), phone);
                            }
                            break;
                        default:
                            if (clientCallback != null) {
                                clientCallback.onPhoneInfoError(getType(), 1, code, msg);
                            }
                            break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, " s:" + e.getMessage());
                    if (clientCallback != null) {
                        clientCallback.onPhoneInfoError(getType(), 0, -10014, "" + e.getMessage());
                    }
                }
            }
        };
        mAuthHelper.getLoginPhone(mActivity, listener);

    }

    @Override
    public void getToken(final TokenCallback clientCallback) {
        // Same guard order as getPhoneInfo, for the same reason: release has already nulled
        // mActivity.
        if (mHasRelease) { // 在执行任务的时候已经调用了release方法
            if (clientCallback != null) {
                clientCallback.onTokenError(
                        getType(),
                        -10011,
                        ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_pwfree_has_release")
                );
            }
            return;
        }
        if (mActivity == null || mPWFreeParam == null || mPWFreeParam.isInvalid()) {
            if (clientCallback != null) {
                clientCallback.onTokenError(
                        getType(),
                        -10010,
                        ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_pwfree_param_invalid")
                );
            }
            Log.v(TAG, " getPhoneInfo error " +
                    (mActivity == null ? "activity is null" : "") + " " +
                    ((mPWFreeParam == null || TextUtils.isEmpty(mPWFreeParam.getAppId())) ? "  appid is null " : "") + "" +
                    ((mPWFreeParam == null || TextUtils.isEmpty(mPWFreeParam.getAppKey()))  ? " appkey is null " : ""));
            return;
        }
        ResultListener listener = new ResultListener() {
            @Override
            public void onResult(String resultStr) {
                if (mHasRelease) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(resultStr);
                    int code = json.optInt("resultCode");
                    // 只有成功时才解析resultData；成功但resultData缺失或为空时按-10014报告，
                    // 失败时转交助手自己的错误码
                    String token = code == 0 ? new JSONObject(json.optString("resultData")).optString("access_token") : "";
                    switch (code) {
                        case 0:
                            if (clientCallback != null) {
                                clientCallback.onToken(getType(), token);
                            }
                            break;
                        default:
                            if (clientCallback != null) {
                                // On failure the helper's code is passed through with an empty
                                // message, because resultMsg is not read in this listener.
                                clientCallback.onTokenError(getType(), code, "");
                            }
                            break;
                    }
                } catch (Exception e) {
                    if (clientCallback != null) {
                        // Unlike getPhoneInfo, the exception message is passed without the
                        // empty-string prefix.
                        clientCallback.onTokenError(getType(), -10014, e.getMessage());
                    }
                }

            }
        };
        // Tokens come from login, while phone numbers come from getLoginPhone; both rely on the id
        // and key given in init.
        mAuthHelper.login(mActivity, listener);
    }

    @Override
    public PWFreeParam getParam() {
        // Remains available after release, since only the activity and the helper are cleared.
        return mPWFreeParam;
    }

    @Override
    public void release() {
        // The flag is set before the references are cleared, so pending listeners stop delivering
        // callbacks.
        mHasRelease = true;
        mActivity = null;
        mAuthHelper = null;
    }

}
