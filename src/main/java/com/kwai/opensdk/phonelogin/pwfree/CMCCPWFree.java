/*
 * Wraps the AuthnHelper SDK as a PWFreeProvider of type CMCC, which yields either a masked phone
 * number or a login token for password-free login. init must run first: it stores the activity and
 * the app id/key parameter and obtains the helper. getPhoneInfo and getToken then check state and
 * hand an anonymous TokenListener to the helper, which turns the JSON reply into a success or
 * error callback. release sets a flag that those listeners also read, so replies arriving
 * afterwards are dropped and later requests fail with -10011.
 */
package com.kwai.opensdk.phonelogin.pwfree;

import android.app.Activity;
import android.text.TextUtils;

import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.auth.TokenListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.data.PWFreeParam;
import com.kwai.opensdk.common.data.PWFreeType;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.phonelogin.pwfree.base.ErrorMessages;
import com.kwai.opensdk.phonelogin.pwfree.base.PWFreeProvider;
import com.kwai.opensdk.phonelogin.pwfree.base.PhoneInfoCallback;
import com.kwai.opensdk.phonelogin.pwfree.base.TokenCallback;

import org.json.JSONObject;

public class CMCCPWFree implements PWFreeProvider {
    private static final String TAG = "CMCCPWFree";
    /**
     * Null until init runs and again after release. The request methods call it without a null
     * check because the release and parameter guards in front of them return early in both of
     * those states.
     */
    AuthnHelper mAuthnHelper;
    Activity mActivity;
    PWFreeParam mParam;
    /**
     * Set by release and never reset, so a released instance rejects every later request. The
     * pending listeners read it too, so a reply that arrives after release produces no callback.
     */
    boolean mHasRelease;

    @Override
    public void init(Activity context, PWFreeParam data) {
        mActivity = context;
        mParam = data;
        mAuthnHelper = AuthnHelper.getInstance(mActivity);
    }



    public PWFreeType getType() {
        return PWFreeType.CMCC;
    }

    @Override
    public void getPhoneInfo(final PhoneInfoCallback clientCallback) {
        // The release check must come before the parameter check because release nulls mActivity;
        // in the other order a released provider would report -10010 instead of -10011.
        if (mHasRelease) { // 在执行任务的时候已经调用了release方法
            if (clientCallback != null) {
                // The text comes from KwaiAPIFactory's context rather than mActivity, since
                // mActivity may already be null here. The second argument is 0 for failures found
                // locally and 1 only when the helper answered with an error code.
                clientCallback.onPhoneInfoError(
                        getType(),
                        0,
                        -10011,
                        ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_pwfree_has_release")
                );
            }
            return;
        }
        if (mActivity == null || mParam == null || mParam.isInvalid()) {
            if (clientCallback != null) {
                clientCallback.onPhoneInfoError(
                        getType(),
                        0,
                        -10010,
                        ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_pwfree_param_invalid")
                );
            }
            // Names each missing piece in the log, so a null activity with a valid id and key logs
            // " getPhoneInfo error activity is null ".
            Log.v(TAG, " getPhoneInfo error " +
                    (mActivity == null ? "activity is null" : "") + " " +
                    ((mParam == null || TextUtils.isEmpty(mParam.getAppId())) ? "  appid is null " : "") + "" +
                    ((mParam == null || TextUtils.isEmpty(mParam.getAppKey()))  ? " appkey is null " : ""));
            return;
        }
        TokenListener listener = new TokenListener() {
            @Override
            public void onGetTokenComplete(JSONObject object) {
                // The helper may answer after release; returning here keeps the client from
                // hearing from a released provider.
                if (mHasRelease) {
                    return;
                }
                if (clientCallback != null) {
                    if (object != null) {
                        // Only resultCode 103000 counts as success, and the securityphone value is
                        // passed on as given. Any other code becomes -10013, with text that
                        // ErrorMessages picks from the code and the desc field.
                        int code = object.optInt("resultCode");
                        String desc = object.optString("desc");
                        if (code == 103000) {
                            String phone = object.optString("securityphone");
                            clientCallback.onPhoneInfo(getType(), phone);
                        } else {
                            clientCallback.onPhoneInfoError(
                                    getType(),
                                    1,
                                    -10013,
                                    ErrorMessages.getMessage(code, desc)
                            );
                        }
                    } else {
                        // mActivity is still set here because the release check above has just
                        // passed, so it can resolve the string.
                        clientCallback.onPhoneInfoError(
                                getType(),
                                0,
                                -10012,
                                ResourceManager.getString(mActivity,"kwai_opensdk_pwfree_reponse_is_null")
                        );
                    }
                }

            }
        };

        // The outcome reaches the caller only through clientCallback when the helper invokes the
        // listener.
        mAuthnHelper.getPhoneInfo(mParam.getAppId(), mParam.getAppKey(), listener);
    }

    @Override
    public void getToken(TokenCallback clientCallback) {
        // Uses the same guard order as getPhoneInfo, but token errors carry only a code and a
        // message, with no local/helper flag.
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
        if (mActivity == null || mParam == null || mParam.isInvalid()) {
            if (clientCallback != null) {
                clientCallback.onTokenError(
                        getType(),
                        -10010,
                        ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_pwfree_param_invalid")
                );
            }
            Log.v(TAG, " getPhoneInfo error " +
                    (mActivity == null ? "activity is null" : "") + " " +
                    ((mParam == null || TextUtils.isEmpty(mParam.getAppId())) ? "  appid is null " : "") + "" +
                    ((mParam == null || TextUtils.isEmpty(mParam.getAppKey()))  ? " appkey is null " : ""));
            return;
        }
        TokenListener listener = new TokenListener() {
            @Override
            public void onGetTokenComplete(JSONObject object) {

                if (mHasRelease) {
                    return;
                }
                if (clientCallback != null) {
                    if (object != null) {
                        // This reply's error text is read from resultDesc, not desc. On code
                        // 103000 the token field is returned, and any other code becomes -10013.
                        int code = object.optInt("resultCode");
                        String resultDesc = object.optString("resultDesc");
                        if (code == 103000) {
                            String token = object.optString("token");
                            clientCallback.onToken(getType(), token);
                        } else {
                            clientCallback.onTokenError(
                                    getType(),
                                    -10013,
                                    ErrorMessages.getMessage(code, resultDesc)
                            );
                        }
                    } else {
                        clientCallback.onTokenError(
                                getType(),
                                -10012,
                                ResourceManager.getString(mActivity,"kwai_opensdk_pwfree_reponse_is_null")
                        );
                    }
                }

            }
        };
        // Tokens come from loginAuth, while phone numbers come from the helper's getPhoneInfo;
        // both calls pass the same app id and key.
        mAuthnHelper.loginAuth(mParam.getAppId(), mParam.getAppKey(), listener);
    }

    @Override
    public PWFreeParam getParam() {
        // Still returns the stored param after release, since release clears only the activity and
        // the helper.
        return mParam;
    }

    @Override
    public void release() {
        // The flag is set before the references are cleared, so any listener still pending sees it
        // and stays silent.
        mHasRelease = true;
        mActivity = null;
        mAuthnHelper = null;
    }

}
