/*
 * Connects the channel SDK behind the static IKwaiAPI sApi to the AllIn interfaces ISdk and
 * IAddicted. Calls go out from AllIn as login, bind, pay, cash, real-name and anti-addiction
 * requests, and the SDK's listener callbacks come back as AllInServer results. initSDK must run
 * first: it configures KwaiAPIFactory from GlobalData properties and a GlobalConfigListener,
 * creates sApi, builds the static listeners and registers them. The static entry points then take
 * the last live Activity from ActivityLifeCycleManager and register the Wx handler where a login
 * or cash flow needs it before calling sApi. Most of them report an AllInServer failure when no
 * usable Activity exists. Float-view visibility follows activity resume and pause and the shared
 * isClose flag.
 */
package com.kwai.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.cmic.sso.sdk.auth.AuthnHelper;
import com.kwai.allin.annotation.Check;
import com.kwai.allin.annotation.ForCheck;
import com.kwai.allin.annotation.NeedCheck;
import com.kwai.opensdk.FloatViewInitLocation;
import com.kwai.opensdk.IBindListener;
import com.kwai.opensdk.IKwaiAPI;
import com.kwai.opensdk.ILiveListener;
import com.kwai.opensdk.ILoginListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.allin.client.AllInFeedBackClient;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.face.IWXHandler;
import com.kwai.opensdk.allin.client.listener.AllInAntiAddictDelegate;
import com.kwai.opensdk.allin.client.listener.AllInExitListener;
import com.kwai.opensdk.allin.client.listener.AllInFeedBackListener;
import com.kwai.opensdk.allin.client.model.AntiAddictInfo;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.client.model.PayResultModel;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.Statics;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListenerImpl;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.manager.WxManager;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IAddicted;
import com.kwai.opensdk.allin.internal.plugins.interfaces.ISdk;
import com.kwai.opensdk.allin.internal.server.AllInServer;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.task.ActionTask;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NoneUtil;
import com.kwai.opensdk.certification.CertificationCallback;
import com.kwai.opensdk.certification.antiaddiction.GameAntiAddictListener;
import com.kwai.opensdk.common.CommonManager;
import com.kwai.opensdk.common.data.AddictionInfo;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.data.PWFreeParam;
import com.kwai.opensdk.common.data.PWFreeType;
import com.kwai.opensdk.common.globalconfig.GlobalConfigListener;
import com.kwai.opensdk.common.globalconfig.HttpProxy;
import com.kwai.opensdk.common.globalconfig.JSBridgeProxy;
import com.kwai.opensdk.common.globalconfig.StaticsRelation;
import com.kwai.opensdk.common.globalconfig.WebViewTitleBarListener;
import com.kwai.opensdk.common.util.ILog;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.pay.ICashListener;
import com.kwai.opensdk.pay.IPayListener;
import com.kwai.opensdk.pay.PayOrder;
import com.kwai.opensdk.pay.PayParams;
import com.kwai.opensdk.pay.cash.CashGlobalData;
import com.kwai.opensdk.pay.cash.OnWxAppIdRequest;
import com.kwai.opensdk.social.KwaiOpenSocialAPI;
import com.unicom.xiaowo.account.shield.UniAccountHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快手SDK代码
 */
@NeedCheck
public class KwaiSDK implements ISdk, IAddicted {
    /**
     * Every mJSBridgeProxy callback delegates to this single manager instance, so all WebView
     * bridge calls from the SDK go through the same object.
     */
    private WebViewJsBridgeProxyManager manager = new WebViewJsBridgeProxyManager();
    /**
     * HTTP proxy handed to the SDK through getHttpProxy; each method forwards its arguments
     * unchanged to the static OkHttpManager.HttpProxyImpl, so SDK requests use this project's HTTP
     * stack.
     */
    private HttpProxy mHttpProxy = new HttpProxy() {
        @Override
        public String get(String url, Map<String, String> headers, Map<String, String> cookies) {
            return OkHttpManager.HttpProxyImpl.get(url, headers, cookies);
        }
        @Override
        public String postData(String url, Map<String, String> headers, String content, Map<String, String> cookies) {
            return OkHttpManager.HttpProxyImpl.postData(url, headers, content, cookies);
        }

        @Override
        public String postFrom(String url, Map<String, String> headers, Map<String, String> params) {
            return OkHttpManager.HttpProxyImpl.postFrom(url,headers, params);
        }

        @Override
        public String postFormJSON(String url, Map<String, String> headers, Map<String, String> params) {
            return OkHttpManager.HttpProxyImpl.postFormJSON(url, headers, params);
        }
        @Override
        public void setOnceCookie(Map<String, String> map) {
            OkHttpManager.HttpProxyImpl.setOnceCookie(map);
        }
    };
    /**
     * Logger passed to KwaiAPIFactory.init; each level maps one-to-one onto the Flog method of the
     * same name, so SDK log output lands in the same log as the rest of this code.
     */
    private ILog mLog = new ILog() {
        @Override
        public void v(String tag, String msg) {
            Flog.v(tag, msg);
        }
        @Override
        public void d(String tag, String msg) {
            Flog.d(tag, msg);
        }
        @Override
        public void i(String tag, String msg) {
            Flog.i(tag, msg);
        }
        @Override
        public void w(String tag, String msg) {
            Flog.w(tag, msg);
        }
        @Override
        public void e(String tag, String msg) {
            Flog.e(tag, msg);
        }
    };

    /**
     * Bridge proxy returned by getJsBridgeProxy. The SDK passes its own WebViewTitleBarListener on
     * each jsParser or onPageLoaded call; the proxy keeps the latest one and gives the manager the
     * fixed adapter mTitleBarListener, so the manager only ever sees its own TitleBarListener
     * type.
     */
    private JSBridgeProxy mJSBridgeProxy = new JSBridgeProxy() {
        // Most recent listener supplied by jsParser or onPageLoaded; it stays null until one of
        // them runs, which is why the adapter checks it before forwarding.
        private WebViewTitleBarListener mOpensdkListener;
        // Adapter from the manager's TitleBarListener to the stored SDK listener; calls are
        // silently dropped while no SDK listener has been stored.
        private WebViewJsBridgeProxyManager.TitleBarListener mTitleBarListener = new WebViewJsBridgeProxyManager.TitleBarListener() {
            @Override
            public void setRightBtnText(String text, View.OnClickListener clickListener) {
                if (mOpensdkListener != null){
                    mOpensdkListener.setRightBtnText(text,clickListener);
                }
            }
            @Override
            public void setRightRedDotVisible(boolean visible) {
                if (mOpensdkListener != null){
                    mOpensdkListener.setRightRedDotVisible(visible);
                }
            }
        };
        @Override
        public boolean jsParser(WebView webView, WebViewTitleBarListener titleBarListener, Activity activity, String url, String content) {
            // Stored before parsing so that title-bar changes issued while the manager parses this
            // content reach the listener for this page.
            mOpensdkListener = titleBarListener;
            return manager.iFrameJSParser(webView, mTitleBarListener, activity, url, content);
        }
        @Override
        public void onActivityResult(WebView webView, Activity activity, int requestCode, int resultCode, Intent data) {
            manager.onActivityResult(webView, activity, requestCode, resultCode, data);
        }
        @Override
        public void onRequestPermissionsResult(WebView webView, Activity activity,
                                               int requestCode, String[] permissions,
                                               int[] grantResults) {
            manager.onRequestPermissionsResult(webView, activity, requestCode, permissions, grantResults);
        }
        @Override
        public void onDestory(String url) {
            manager.onDestory(url);
        }
        @Override
        public void syncCookie(String url) {
            // The second argument is always true here because the proxy interface supplies only
            // the URL.
            manager.syncCookie(url, true);
        }
        @Override
        public void onBackPressed(WebView webView, Activity activity) {
            manager.onBackPress(webView, activity);
        }
        @Override
        public void onPageLoaded(WebView webView, WebViewTitleBarListener webViewTitleBarListener) {
            mOpensdkListener = webViewTitleBarListener;
            manager.onPageLoaded(webView, mTitleBarListener);
        }
    };

    /**
     * AllIn anti-addiction delegate set by registerAntiAddictDelegate. sGameAntiAddictListener
     * reads it on every callback, so it may be registered after initSDK; until then isGaming
     * reports false and the other callbacks do nothing.
     */
    private AllInAntiAddictDelegate mAllinAddictedStatusListener;

    private static final String CHANNEL = "ks";
    /**
     * Passed to sApi.takeOverAntiAddictRequest in initSDK; the matching data path is
     * mAddictionProcesser, which hands parsed results to sApi.setAntiAddictResponseIfTakeOver.
     */
    private static final boolean sTakeOverAntiAddictServer = true;
    private static final String TAG = "KwaiSDK";
    /**
     * These static listeners are rebuilt on each initSDK call and then registered on sApi; they
     * translate SDK outcomes into AllInServer calls.
     */
    private static ILoginListener sLoginListener;
    private static IBindListener sBindListener;
    private static IPayListener sPayListener;
    private static ILiveListener sLiveListener;
    /**
     * Channel API shared by every static entry point. initSDK creates it, or getVersion creates it
     * lazily, and an existing instance is reused. Static methods that do not test it for null rely
     * on one of those having run.
     */
    private static IKwaiAPI sApi;
    private static ICashListener sCashListener;
    /**
     * Properties captured from GlobalData in initSDK; updateFloatViewInitLocation does nothing
     * while this is null.
     */
    private static Properties sParams;
    /**
     * Only closeFloat sets this to true, and this class never clears it. Once it is true, login
     * success and the resume and pause hooks stop showing or hiding the float view.
     */
    private static boolean isClose;
    private static GameAntiAddictListener sGameAntiAddictListener;
    private static CertificationCallback sCertificationCallback;
    /**
     * Relay for Wx activity callbacks. It is registered with WxManager just before the login,
     * switch-login and cash flows and unregistered when their outcome arrives. Each call goes to
     * CommonManager's current Wx entry and is dropped if none is set.
     */
    private static IWXHandler mWxHandler = new IWXHandler() {
        @Override
        public void onActivityCreate(Activity activity) {
            if (CommonManager.getWxEntry() != null) {
                CommonManager.getWxEntry().onActivityCreate(activity);
            }
        }
        @Override
        public void onReq(Activity activity, Object req) {
            if (CommonManager.getWxEntry() != null) {
                CommonManager.getWxEntry().onReq(activity, req);
            }
        }
        @Override
        public void onResp(Activity activity, Object resp) {
            if (CommonManager.getWxEntry() != null) {
                CommonManager.getWxEntry().onResp(activity, resp);
            }
        }
    };

    /**
     * Order matters here. KwaiAPIFactory.init precedes createKwaiAPI, and sApi must exist before
     * updateFloatViewInitLocation and the register calls. mAddictionProcesser, though declared
     * further down, is already set because field initializers run during construction.
     */
    @Override
    public void initSDK(Application context) {
        // Both helper singletons are fetched only for the side effect of obtaining them; the
        // returned instances are discarded.
        AuthnHelper.getInstance(context);
        UniAccountHelper.getInstance();
        sParams = GlobalData.getProperties();
        Flog.d("kwai", "initSDK");
        // Boolean.valueOf yields true only for "true", ignoring case, so a missing
        // kwai_tourist_allow (no default given) reads as false, like the debug and account-switch
        // flags that default to "false".
        KwaiAPIFactory.init(GlobalData.getContext(), sParams.getProperty("kwai_app_id"),
                Boolean.valueOf(sParams.getProperty("kwai_tourist_allow")),
                Boolean.valueOf(sParams.getProperty("kwai_debug", "false")),
                Boolean.valueOf(sParams.getProperty("kwai_account_switch", "false")),
                mLog, new GlobalConfigListener() {
            @Override
            public boolean needFollowing() {
                return ConfigManager.needFollowing();
            }

            @Override
            public Collection<String> getTempScope() {
                return ConfigManager.getTempScope();
            }

            @Override
            public String getGlobalId() {
                return DataUtil.getGlobalId();
            }

            @Override
            public String getAllInSDKVersion() {
                return DataUtil.getSDKVersion();
            }

            @Override
            public boolean isTestEnv() {
                return Constant.isUserTest;
            }

            @Override
            public String getDeviceId() {
                return DataUtil.getDeviceId();
            }

            @Override
            public void onStatistics(String result,Map<String, String> jsonInput) {
                SDKReport.report(result,jsonInput);
            }

            // Routes by relation: null goes to the generic SDKReport, RELATION_LOGIN and
            // RELATION_PAY go to the matching Statics event, and any other relation is not
            // reported at all.
            @Override
            public void onStatistics(String result, Map<String, String> jsonInput, StaticsRelation staticsRelation) {
                if (staticsRelation == null) {
                    SDKReport.report(result, jsonInput);
                } else if (staticsRelation.equals(StaticsRelation.RELATION_LOGIN)) {
                    Statics.logAllinLoginShowOrClickEvent(result, jsonInput);
                } else if (staticsRelation.equals(StaticsRelation.RELATION_PAY)) {
                    Statics.logAllinPayEvent(result, jsonInput);
                }
            }

            // Converts the SDK's adult-query status into an AllInServer query result: 0 gives code
            // 5001 with status "0", 1 gives code 0 with status "2", and 2 gives code 0 with status
            // "1". Any other value produces no result.
            @Override
            public void onGetAdultResult(int status) {
                switch (status) {
                    case 0:
                        AllInServer.getInstance().onQueryResult(5001, "{\"status\":\"0\"}");
                        break;
                    case 1:
                        AllInServer.getInstance().onQueryResult(0, "{\"status\":\"2\"}");
                        break;
                    case 2:
                        AllInServer.getInstance().onQueryResult(0, "{\"status\":\"1\"}");
                        break;
                }
            }

            @Override
            public JSBridgeProxy getJsBridgeProxy() {
                return mJSBridgeProxy;
            }

            @Override
            public HttpProxy getHttpProxy() {
                return mHttpProxy;
            }

            @Override
            public Collection<String> getWechatPayBugOsVersion(){
                return ConfigManager.getWechatPayBugOsVersion();
            }

            // Lists each operator whose numeric value, used as a string key, appears in the
            // communication-operator config, always in the order CMCC, CUCC, CTCC. For example,
            // keys for CUCC and CTCC only give [CUCC, CTCC]. A null config yields an empty array,
            // not null.
            @Override
            public PWFreeType[] getPWFreeOperators() {
                JSONObject pwFreeOperator = ConfigManager.getCommunicationOperator();
                PWFreeType[] result = new PWFreeType[0];
                if (pwFreeOperator != null) {
                    List<PWFreeType> operators = new ArrayList<>();
                    if (pwFreeOperator.has(String.valueOf(PWFreeType.CMCC.getValue()))) {
                        operators.add(PWFreeType.CMCC);
                    }
                    if (pwFreeOperator.has(String.valueOf(PWFreeType.CUCC.getValue()))) {
                        operators.add(PWFreeType.CUCC);
                    }
                    if (pwFreeOperator.has(String.valueOf(PWFreeType.CTCC.getValue()))) {
                        operators.add(PWFreeType.CTCC);
                    }
                    result = operators.toArray(new PWFreeType[operators.size()]);
                }
                return result;
            }

            // Missing keys become empty strings because optString defaults to ""; a null object
            // yields null.
            private PWFreeParam toParams(JSONObject o) {
                PWFreeParam result = null;
                if (o != null) {
                    result = new PWFreeParam(o.optString("app_id"),
                            o.optString("app_key"),
                            o.optString("passport_app_id"));
                }
                return result;
            }

            // Unlike getPWFreeOperators, a null config here returns null rather than an empty map.
            // An operator key whose value is not a JSON object makes getJSONObject throw; that is
            // logged and the operator is left out, so the map can hold fewer entries than
            // getPWFreeOperators lists.
            @Override
            public Map<PWFreeType, PWFreeParam> getPWFreeParams() {
                JSONObject pwFreeOperator = ConfigManager.getCommunicationOperator();
                Map<PWFreeType, PWFreeParam> result = null;
                if (pwFreeOperator != null) {
                    result = new HashMap<>();
                    JSONObject o;
                    if (pwFreeOperator.has(String.valueOf(PWFreeType.CMCC.getValue()))) {
                        try {
                            o = pwFreeOperator.getJSONObject(String.valueOf(PWFreeType.CMCC.getValue()));
                            result.put(PWFreeType.CMCC, toParams(o));
                        } catch (Exception e) {
                            Flog.e(TAG, String.valueOf(e.getMessage()));
                        }
                    }
                    if (pwFreeOperator.has(String.valueOf(PWFreeType.CUCC.getValue()))) {
                        try {
                            o = pwFreeOperator.getJSONObject(String.valueOf(PWFreeType.CUCC.getValue()));
                            result.put(PWFreeType.CUCC, toParams(o));
                        } catch (Exception e) {
                            Flog.e(TAG, String.valueOf(e.getMessage()));
                        }
                    }
                    if (pwFreeOperator.has(String.valueOf(PWFreeType.CTCC.getValue()))) {
                        try {
                            o = pwFreeOperator.getJSONObject(String.valueOf(PWFreeType.CTCC.getValue()));
                            result.put(PWFreeType.CTCC, toParams(o));
                        } catch (Exception e) {
                            Flog.e(TAG, String.valueOf(e.getMessage()));
                        }
                    }
                }
                return result;
            }

            // The callback carries no Activity, so the last tracked Activity is supplied when
            // forwarding to AllInSDKClient.
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                AllInSDKClient.onRequestPermissionsResult(ActivityLifeCycleManager.getInstance()
                                .getLastActivity(), requestCode, permissions, grantResults);
            }

            @Override
            public boolean isEnableCertActivity(){

                return ConfigManager.isCertActivityEnable();
            }
        });
        // Reuses an API created earlier by getVersion or a previous initSDK call instead of
        // replacing it.
        if (sApi == null) {
            sApi = KwaiAPIFactory.createKwaiAPI();
        }
        updateFloatViewInitLocation();
        Flog.d("kwai-version", sApi.getSdkVersion());

        // Each outcome unregisters mWxHandler, pairing with the register call made in login,
        // loginV2 and the switchLogin methods.
        sLoginListener = new ILoginListener() {
            @Override
            public void onSuccess(GameToken gameToken) {
                WxManager.getManager().unRegister(mWxHandler);
                Flog.v(TAG, " loginResult " + gameToken.getGameId() + " tourist " + (gameToken.isTourist() + " isRefresh:" + gameToken.isLoginByRefreshToken()));
                Activity lastActivity = ActivityLifeCycleManager.getInstance().getLastActivity();
                // The float view is shown only when a valid Activity exists and closeFloat has not
                // been called.
                if (NoneUtil.isValidActivity(lastActivity) && !isClose) {
                    showFloatView(lastActivity);
                }
                // The token fields are concatenated into a JSON string for checkUserInfo; the last
                // argument is false here and true in onSwitchAccount.
                AllInServer.getInstance().checkUserInfo(CHANNEL, "{\"loginByRefreshToken\":\"" + gameToken.isLoginByRefreshToken()
                        + "\",\"game_id\":\"" + gameToken.getGameId()
                        + "\",\"game_token\":\"" + gameToken.getGameToken() + "\"," +
                        "\"new_user\":\"" + gameToken.isNewUser() + "\",\"token_sign\":\"" + gameToken.getTokenSign() + "\"" + ",\"result\":1}", false);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                WxManager.getManager().unRegister(mWxHandler);
                Flog.v(TAG, " onFail " + errorCode + " " + errorMsg);
                // Both the code and the message are translated through ErrorCodeUtils before
                // reaching AllInServer.
                AllInServer.getInstance().onLoginFail(ErrorCodeUtils.toAllInErrorCode(errorCode),
                        ErrorCodeUtils.toAllInMsg(errorCode, errorMsg));
            }

            @Override
            public void onSwitchAccount(GameToken gameToken) {
                WxManager.getManager().unRegister(mWxHandler);
                Flog.v(TAG, " onSwitchAccount ");
                // Unlike onSuccess, the payload carries no loginByRefreshToken field, the float
                // view is not shown, and an extra allin_sdk_switchaccount report with result "1"
                // follows.
                AllInServer.getInstance().checkUserInfo(CHANNEL, "{\"game_id\":\"" + gameToken.getGameId() + "\"" + "," +
                        "\"game_token\":\"" + gameToken.getGameToken() + "\"," +
                        "\"new_user\":\"" + gameToken.isNewUser() + "\",\"token_sign\":\"" + gameToken.getTokenSign() + "\"" + ",\"result\":1}", true);
                Map<String, String> map = new HashMap<>();
                map.put("result", "1");
                SDKReport.report("allin_sdk_switchaccount", map);
            }
        };

        sBindListener = new IBindListener() {
            @Override
            public void onSuccess() {
                Flog.v(TAG, " onBindAccount success");
                onBindSuccess();
            }

            @Override
            public void onFail(int errorCode, String errorMsg){
                Flog.v(TAG, " onBindAccount onFail:" + errorCode + "/" + errorMsg);
                // The message is translated by ErrorCodeUtils here, while onBindFail remaps only
                // the raw code.
                onBindFail(errorCode, ErrorCodeUtils.toAllInMsg(errorCode, errorMsg));
            }
        };

        sPayListener = new IPayListener() {
            @Override
            public void onCallPayClientSuccess(String callback, String order) {
                Flog.d(TAG, " onCallPayClientSuccess " + callback + order);
                // The SDK's callback value is sent as provider and the order as merchant_id, along
                // with a new empty PayResultModel.
                AllInServer.getInstance().checkPayInfo("ks", "{\"provider\":\"" + callback + "\",\"merchant_id\":\"" +
                        order + "\"}", new PayResultModel());
            }

            @Override
            public void onPayFailure(String errorCode, String errorMsg, String callback) {
                Flog.d(TAG, " onPayFailure " + errorCode + errorMsg + callback);
                // The SDK's string error code is mapped to an AllIn pay code by ErrorCodeUtils.
                AllInServer.getInstance().onPayFail(ErrorCodeUtils.toAllInPayErrorCode(errorCode),
                        ErrorCodeUtils.toAllInMsg(errorCode, errorMsg));
            }
        };

        sLiveListener = new ILiveListener() {
            @Override
            public void onSuccess(LiveInfo liveInfo) {
                Flog.d(TAG, "liveInfo received");
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                Flog.d(TAG, "授权失败：" + errorCode + " msg:" + errorMsg);
            }
        };

        // Bridges SDK anti-addiction events to the AllIn delegate held in
        // mAllinAddictedStatusListener, reading it on each call.
        sGameAntiAddictListener = new GameAntiAddictListener() {
            @Override
            public boolean isGaming() {
                if (mAllinAddictedStatusListener != null) {
                    return mAllinAddictedStatusListener.isGaming();
                }
                return false;
            }
            @Override
            public void onForceLogout() {
                if (mAllinAddictedStatusListener != null) {
                    mAllinAddictedStatusListener.forceLogout();
                }
            }
            @Override
            public void onAddictInfoUpdate(AddictionInfo addictionInfo) {
                // Copies the SDK AddictionInfo fields one by one into an AllIn AntiAddictInfo;
                // nothing is built or sent while no delegate is registered.
                if (mAllinAddictedStatusListener != null) {
                    AntiAddictInfo info = new AntiAddictInfo();
                    info.setCanClose(addictionInfo.isCanClose());
                    info.setInterval(addictionInfo.getInterval());
                    info.setMessage(addictionInfo.getMessage());
                    info.setStatus(addictionInfo.getStatus());
                    info.setAnonymous(addictionInfo.isAnonymous());
                    info.setRemindStatus(addictionInfo.getRemindStatus());
                    info.setRemindWay(addictionInfo.getRemindWay());
                    mAllinAddictedStatusListener.didAddictInfoUpdate(info);
                }
            }
            @Override
            public void syncAntiAddict() {
                // Triggers syncAntiAddictStatus, which starts the first queued ActionTask
                // immediately.
                KwaiSDK.this.syncAntiAddictStatus();
            }
        };

        sCertificationCallback = new CertificationCallback() {
            @Override
            public void onCertificationSuccess() {
                Flog.v(TAG, " realNameRegister onCertificationSuccess");
                // Success reports code 0 with "success"; failure forwards the SDK code with its
                // message translated by ErrorCodeUtils.
                AllInServer.getInstance().onRealNameResult(0, "success");
            }

            @Override
            public void onCertificationFailure(int errorCode, String errorMsg) {
                Flog.v(TAG, " realNameRegister  error,i : " + errorCode + " errorMsg:" + errorMsg + " " + this);
                AllInServer.getInstance().onRealNameResult(errorCode, ErrorCodeUtils.toAllInMsg(errorCode, errorMsg));
            }
        };

        // Each withdraw outcome reports to AllInServer and then clears the Wx entry and
        // unregisters mWxHandler, ending the Wx session that cash started.
        sCashListener = new ICashListener() {
            @Override
            public void onWithdrawSuccess(String withDrawId) {
                Flog.d("cash", "cash success");
                AllInServer.getInstance().onCashSuccess(withDrawId);
                CommonManager.registerWxEntry(null);
                WxManager.getManager().unRegister(mWxHandler);
            }

            @Override
            public void onWithdrawFailure(int errorCode, String errorMsg) {
                Flog.d("cash", "cash fail:" + errorCode + " " + errorMsg);
                AllInServer.getInstance().onCashFail(errorCode, errorMsg);
                CommonManager.registerWxEntry(null);
                WxManager.getManager().unRegister(mWxHandler);
            }

            @Override
            public void onWithdrawCancel(String withDrawId) {
                Flog.d("cash", "cash cancel:" + withDrawId);
                AllInServer.getInstance().onCashCancel(withDrawId);
                CommonManager.registerWxEntry(null);
                WxManager.getManager().unRegister(mWxHandler);
            }
        };
        sApi.registerLoginListener(sLoginListener);
        sApi.registerBindListener(sBindListener);
        sApi.registerPayListener(sPayListener);
        sApi.registerGameAntiAddictListener(sGameAntiAddictListener);
        sApi.takeOverAntiAddictRequest(sTakeOverAntiAddictServer);
        // Connects the "addiction" action task to mAddictionProcesser, which feeds parsed data
        // back to sApi.
        ActionTask.registerActionProcess("addiction", mAddictionProcesser);
        sApi.registerCashListener(sCashListener);
        // Shows the float view on each resume and hides it on each pause while isClose is false,
        // except for an activity whose class is com.kwai.opensdk.sdk.LoadingActivity.
        GlobalData.addActivityLifeCycleListener(new ActivityLifeCycleListenerImpl() {
            @Override
            public void onResume(Activity activity) {
                if (!"com.kwai.opensdk.sdk.LoadingActivity".equals(activity.getClass().getName())) {
                    if (!isClose) {
                        showFloatView(activity);
                    }
                }
            }

            @Override
            public void onPause(Activity activity) {
                if (!"com.kwai.opensdk.sdk.LoadingActivity".equals(activity.getClass().getName())) {
                    if (!isClose) {
                        hideFloatView(activity);
                    }
                }
            }
        });
        AllInFeedBackClient.setAllInFeedBackListener(new AllInFeedBackListener() {
            @Override
            public void onNewReplyChange(final boolean hasNewReply) {
                // The red-icon update is posted to the UI thread through ThreadUtil.executeUI,
                // whichever thread delivers the reply change.
                ThreadUtil.executeUI(new Runnable() {
                    @Override
                    public void run() {
                        sApi.setFloatViewRedIconStatus(hasNewReply);
                    }
                });
            }
        });


        // Social API setup has its own try block, so a failure there is only logged and leaves all
        // the registrations above in place.
        try{
            KwaiOpenSocialAPI.getInstance().init(context,sParams.getProperty("kwai_app_id"));
        }catch (Exception e){
            e.printStackTrace();
            Flog.e(TAG,"KwaiOpenSocialAPI:fail");

        }
    }

    @Override
    public void onInit() {

    }

    /**
     * Action processor registered under "addiction". It parses the task payload as JSON into an
     * AddictionInfo and hands it to sApi. A null payload is ignored, a payload that is not valid
     * JSON is logged with its value, and missing fields take the optXxx defaults false, "" or 0.
     */
    private ActionTask.ActionProcesser mAddictionProcesser = new ActionTask.ActionProcesser() {
        @Override
        public void process(Object obj) {
            if (obj != null) {
                try {
                    JSONObject ext = new JSONObject(obj.toString());
                    AddictionInfo info = new AddictionInfo();
                    info.setCanClose(ext.optBoolean("canClose"));
                    info.setMessage(ext.optString("message"));
                    info.setStatus(ext.optInt("status"));
                    info.setAnonymous(ext.optBoolean("anonymous"));
                    info.setRemindStatus(ext.optInt("remind_status"));
                    // remind_way is a nested object. If it is absent or not an object, the
                    // exception is swallowed so the other fields still go through. A type of 0
                    // leaves the remind way unset, while {"remind_way":{"type":2}} sets it to 2.
                    try {
                        int type = ext.getJSONObject("remind_way").optInt("type");
                        if (type != 0) {
                            info.setRemindWay(type);
                        }
                    } catch (Exception ignored) {

                    }
                    // Handed to the SDK through setAntiAddictResponseIfTakeOver, matching the
                    // takeover switched on in initSDK.
                    sApi.setAntiAddictResponseIfTakeOver(info);
                } catch (Exception e) {
                    Flog.e(TAG, e.getMessage() + "  value " + obj);
                }
            }
        }

        @Override
        public void onNoConfig() {

        }

        @Override
        public void onFailed() {

        }
    };

    /**
     * Reads kwai_float_view_location (default "0"), trims and parses it, and passes the first
     * FloatViewInitLocation whose getLocation equals it to sApi; for example " 2 " parses to 2. No
     * match leaves the SDK untouched, and a non-number is only logged. sApi must already be set.
     */
    private void updateFloatViewInitLocation(){
        if(sParams!=null){
            String pstring = sParams.getProperty("kwai_float_view_location","0");
            try {
                int location = Integer.valueOf(pstring.trim());
                FloatViewInitLocation[] itemList = FloatViewInitLocation.values();
                if(itemList!=null && itemList.length > 0 ){
                    for (FloatViewInitLocation item: itemList){
                        if (item.getLocation() == location){
                            sApi.setFloatViewInitLocation(item);
                            break;
                        }
                    }
                }
            }catch (NumberFormatException e){
                Flog.e(TAG, " NumberFormatException location value is " + pstring + "  please set right value");
            }
        }
    }

    /**
     * Records the check entry and returns false without calling exitListener.
     */
    @Override
    @ForCheck(current = "call_channel_exit", expect = "call_channel_exit",
            model = "退出", function = "exitApp")
    public boolean onExit(AllInExitListener exitListener) {
        // The JSON passed to Check.write repeats this method's @ForCheck values, as in the other
        // annotated methods here; keep the two in step when editing either.
        Check.write("{\"expect\":[\"call_channel_exit\"],\"current\":\"call_channel_exit\",\"_method\":\"onExit\",\"function\":\"exitApp\",\"model\":\"退出\"}");
        return false;
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    /**
     * Maps VISITOR and STAND_ALONE directly, PHONE to H5 and CHANNEL to APP, and WEIXIN or QQ only
     * when sApi.isSupportAPI reports support. Unmatched types, including unsupported WEIXIN or QQ,
     * give null. APP falls back to H5 when isKwaiAppSupportAPI is false.
     */
    private static KwaiLoginType userType2KwaiLogin(UserType.Login type) {
        KwaiLoginType t = null;
        if (type == UserType.Login.VISITOR) {
            t = KwaiLoginType.VISITOR;
        } else if (type == UserType.Login.STAND_ALONE){
            t = KwaiLoginType.STAND_ALONE;
        } else if (type == UserType.Login.PHONE) {
            t = KwaiLoginType.H5;
        } else if (type == UserType.Login.CHANNEL) {
            t = KwaiLoginType.APP;
        } else if (type == UserType.Login.WEIXIN
                && sApi.isSupportAPI(KwaiLoginType.WEIXIN)) {
            t = KwaiLoginType.WEIXIN;
        } else if (type == UserType.Login.QQ
                && sApi.isSupportAPI(KwaiLoginType.QQ)) {
            t = KwaiLoginType.QQ;
        }
        if (t == KwaiLoginType.APP && !sApi.isKwaiAppSupportAPI()) {
            t = KwaiLoginType.H5;
        }
        return t;
    }

    /**
     * Prefers the last tracked Activity and falls back to the main Activity. If neither is valid,
     * it reports 1005 instead of opening the login UI. mWxHandler is registered before sApi.login
     * so Wx callbacks during login are relayed, and the login listener unregisters it.
     */
    @ForCheck(current = "call_channel_login", expect = "login_success",
            model = "登录", function = "login_with_ui", next = "parse_result")
    public static void login() {
        Check.write("{\"next\":[\"parse_result\"],\"expect\":[\"login_success\"],\"current\":\"call_channel_login\",\"_method\":\"login\",\"function\":\"login_with_ui\",\"model\":\"登录\"}");
        Activity lastActivity = ActivityLifeCycleManager.getInstance().getLastActivity();
        if (!NoneUtil.isValidActivity(lastActivity)) {
            lastActivity = GlobalData.getMainActivity();
        }
        if (!NoneUtil.isValidActivity(lastActivity)) {
            Flog.v(TAG, " login cancel , lastActivity is null" + lastActivity);
            AllInServer.getInstance().onLoginFail(1005, "activity is null");
        } else {
            Flog.v(TAG, " show loginActivity");
            WxManager.getManager().register(mWxHandler);
            sApi.login(lastActivity);
        }
    }

    @ForCheck(current = "call_channel_logoff", expect = "logoff_success",
            model = "登出", function = "logoff", next = "logoff_success")
    public static void logoff() {
        Check.write("{\"next\":[\"logoff_success\"],\"expect\":[\"logoff_success\"],\"current\":\"call_channel_logoff\",\"_method\":\"logoff\",\"function\":\"logoff\",\"model\":\"登出\"}");
        // The SDK logoff and then AllInServer.onLoginOut run on AsyncTask's executor, so this
        // method returns and logs "logoff end" without waiting for them.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Flog.d(TAG, "login off 调用");
                sApi.logoff();
                AllInServer.getInstance().onLoginOut();
            }
        });

        Flog.v(TAG, " logoff end");
    }

    /**
     * SDK exceptions are caught and logged under "float", so a float-view failure never reaches
     * callers such as the lifecycle hooks or the login listener; hideFloatView works the same way.
     */
    public static void showFloatView(Activity activity) {
        Flog.d(TAG, "kwai call showFloat");
        try {
            sApi.showFloatView(activity);
        } catch (Exception e) {
            Flog.d("float",e.getMessage());
        }
    }

    public static void hideFloatView(Activity activity) {
        Flog.d(TAG, "kwai call hideFloat");
        try {
            sApi.hideFloatView(activity);
        }catch (Exception e){
            Flog.d("float",e.getMessage());
        }
    }

    /**
     * Fails with 1005 when no Activity is tracked. The order data must be a JSON object with
     * string fields biz_content, merchant_id, timestamp, sign, version and format; non-JSON data
     * or a missing field reports 3013 with the raw data. timestamp is parsed from its string, e.g.
     * "123" becomes 123L.
     */
    @ForCheck(current = "call_channel_pay", expect = "pay_finish",
            model = "支付", function = "pay", next = "pay_finish")
    public static void pay(PayModel model) {
        Check.write("{\"next\":[\"pay_finish\"],\"expect\":[\"pay_finish\"],\"current\":\"call_channel_pay\",\"_method\":\"pay\",\"function\":\"pay\",\"model\":\"支付\"}");
        Flog.d("PAY", "快手SDK支付开始");
        if (ActivityLifeCycleManager.getInstance().getLastActivity() == null) {
            AllInServer.getInstance().onPayFail(1005, "activity error");
            return;
        } else {
            PayParams payParams = new PayParams();
            PayOrder payOrder = new PayOrder();
            try {
                JSONObject orderJSON = new JSONObject(model.getData());
                payOrder.mBizContent = orderJSON.getString("biz_content");
                payOrder.mMerchantId = orderJSON.getString("merchant_id");
                payOrder.mTimestamp = Long.valueOf(orderJSON.getString("timestamp"));
                payOrder.mSign = orderJSON.getString("sign");
                payOrder.mVersion = orderJSON.getString("version");
                payOrder.mFormat = orderJSON.getString("format");
                payParams.mOrder = payOrder;
            } catch (JSONException e) {
                Flog.logException(e);
                AllInServer.getInstance().onPayFail(3013, "orderInfo:" + model.getData());
                return;
            }
            Flog.d("PAY", "快手SDK支付参数正常");
            Activity lastActivity = ActivityLifeCycleManager.getInstance().getLastActivity();
            // Checked again because the earlier test only ruled out null, not an Activity that
            // isValidActivity rejects.
            if (NoneUtil.isValidActivity(lastActivity)) {
                sApi.pay(ActivityLifeCycleManager.getInstance().getLastActivity(), payParams);
            } else {
                Flog.d("PAY", "Activity 异常" + lastActivity);
                AllInServer.getInstance().onPayFail(1005, "activity error");
            }

        }
    }

    /**
     * The listener is registered only when one is given, so a null argument keeps whatever live
     * listener sApi already holds.
     */
    public static void requestLive(Activity activity, String gameId, String gameToken, ILiveListener liveListener) {
        if (liveListener != null) {
            sApi.registerLiveListener(liveListener);
        }
        sApi.requestLive(activity, gameId, gameToken);
    }

    /**
     * Unlike login, there is no main-Activity fallback: a null or finishing last Activity reports
     * 1005. The type goes through userType2KwaiLogin and may reach sApi.login as null.
     */
    @ForCheck(current = "call_channel_login", expect = "login_success",
            model = "登录", function = "login_with_type", next = "parse_result")
    public static void loginV2(UserType.Login type) {
        Check.write("{\"next\":[\"parse_result\"],\"expect\":[\"login_success\"],\"current\":\"call_channel_login\",\"_method\":\"loginV2\",\"function\":\"login_with_type\",\"model\":\"登录\"}");
        KwaiLoginType t = userType2KwaiLogin(type);
        Activity lastActivity = ActivityLifeCycleManager.getInstance().getLastActivity();
        if (lastActivity != null && !lastActivity.isFinishing()) {
            WxManager.getManager().register(mWxHandler);
            sApi.login(lastActivity, t);
        } else {
            AllInServer.getInstance().onLoginFail(1005, "activity is null");
        }
    }

    public static boolean isSupportAPI() {
        return sApi.isSupportAPI(KwaiLoginType.APP);
    }

    /**
     * isClose is set before hiding, so later resume and login-success callbacks keep the view
     * hidden too.
     */
    public static void closeFloat(){
        isClose = true;
        Activity lastActivity = ActivityLifeCycleManager.getInstance().getLastActivity();
        if (NoneUtil.isValidActivity(lastActivity)) {
            hideFloatView(lastActivity);
        }
    }

    /**
     * Does nothing without a valid Activity; outcomes arrive through sBindListener.
     */
    public static void bind() {
        Activity lastActivity = ActivityLifeCycleManager.getInstance().getLastActivity();
        if (NoneUtil.isValidActivity(lastActivity)) {
            sApi.bind(lastActivity);
        }
    }

    /**
     * Maps VISITOR, PHONE to H5, CHANNEL to APP (or H5 when isKwaiAppSupportAPI is false) and
     * STAND_ALONE; any other type is passed on as null. Failures go through onLoginFail: 1005
     * without a valid Activity, 1002 when sApi is missing.
     */
    public static void bind(UserType.Login type) {
        Flog.d(TAG, "call bind:" + type);
        if (sApi != null) {
            Activity lastActivity = ActivityLifeCycleManager.getInstance().getLastActivity();
            if (NoneUtil.isValidActivity(lastActivity)) {
                KwaiLoginType t = null;
                if (type == UserType.Login.VISITOR) {
                    t = KwaiLoginType.VISITOR;
                } else if (type == UserType.Login.PHONE) {
                    t = KwaiLoginType.H5;
                } else if(type == UserType.Login.CHANNEL){
                    t = KwaiLoginType.APP;
                } else if(type== UserType.Login.STAND_ALONE){
                    t = KwaiLoginType.STAND_ALONE;
                }
                if(t == KwaiLoginType.APP && !sApi.isKwaiAppSupportAPI()){
                    t= KwaiLoginType.H5;
                }
                sApi.bind(lastActivity, t);
            } else {
                AllInServer.getInstance().onLoginFail(1005, "activity is error");
            }
        } else {
            AllInServer.getInstance().onLoginFail(1002, " kwai api init failt");
        }
    }

    /**
     * Does nothing when sApi is null. A negative amount is clamped to 0, so -5 becomes 0.
     * mWxHandler stays registered until sCashListener receives an outcome.
     */
    @ForCheck(current = "call_channel_cash", expect = {"cash_success", "cash_cancel"},
            model = "提现", function = "cash", next = {"cash_success", "cash_cancel"})
    public static void cash(Activity activity, String withDrawId, int amount) {
        Check.write("{\"next\":[\"cash_success\",\"cash_cancel\"],\"expect\":[\"cash_success\",\"cash_cancel\"],\"current\":\"call_channel_cash\",\"_method\":\"cash\",\"function\":\"cash\",\"model\":\"提现\"}");
        if (sApi != null) {
            WxManager.getManager().register(mWxHandler);
            Flog.d("cash", "call_cash:" + withDrawId + "  " + amount);
            if (amount < 0) {
                amount = 0;
            }
            // One-shot callback that stores the Wx app id in WxManager for the relayed Wx
            // callbacks.
            CashGlobalData.registerWxAppID(new OnWxAppIdRequest() {
                @Override
                public void onWxAppIdRequest(String wxAppID) {
                    WxManager.getManager().setAppId(wxAppID);
                    Flog.d("cash", "get wx app_id:" + wxAppID);
                    // Clearing the registration inside the callback makes it fire at most once per
                    // cash call.
                    CashGlobalData.registerWxAppID(null);
                }
            });
            sApi.cash(activity, withDrawId, amount);
        }
    }

    @ForCheck(current = "call_channel_cash_show", expect = {"cash_success", "cash_cancel"},
            model = "提现", function = "show_cash_list", next = {"cash_success", "cash_cancel"})
    public static void showCashList(Activity activity, String extendInfo) {
        Check.write("{\"next\":[\"cash_success\",\"cash_cancel\"],\"expect\":[\"cash_success\",\"cash_cancel\"],\"current\":\"call_channel_cash_show\",\"_method\":\"showCashList\",\"function\":\"show_cash_list\",\"model\":\"提现\"}");
        if (sApi != null) {
            Flog.d("cash", "call showCashList");
            sApi.showCashList(activity, extendInfo);
        }
    }

    /**
     * Runs only when AllInSDKClient has a non-empty game id. It uses the last tracked Activity or
     * else the main Activity, does nothing if the result is null, and logs and skips if it is
     * invalid. Results come back through sCertificationCallback.
     */
    public static void realNameRegister() {
        if (!TextUtils.isEmpty(AllInSDKClient.getGameId())) {
            Activity activity = ActivityLifeCycleManager.getInstance().getLastActivity();
            if (!NoneUtil.isValidActivity(activity)) {
                activity = GlobalData.getMainActivity();
            }
            if (activity != null) {
                if (!NoneUtil.isValidActivity(activity)) {
                    Flog.v(TAG, " realNameRegister cancel , lastActivity is null" + activity.getClass().getName());
                } else {
                    sApi.startUserCertification(activity, sCertificationCallback);
                }
            }
        }
    }

    /**
     * Creates sApi lazily so the version can be read before initSDK has run.
     */
    @Override
    public String getVersion() {
        if (sApi == null) {
            sApi = KwaiAPIFactory.createKwaiAPI();
        }
        return sApi.getSdkVersion();
    }

    /**
     * Reports 2011 both when sApi is missing and when there is no valid Activity.
     */
    public static void switchLogin() {
        Flog.d(TAG, "call sdk switch");
        if (sApi != null ) {
            Activity lastActivity = ActivityLifeCycleManager.getInstance().getLastActivity();
            if (NoneUtil.isValidActivity(lastActivity)) {
                WxManager.getManager().register(mWxHandler);
                sApi.switchLogin(lastActivity);
            } else {
                AllInServer.getInstance().onLoginFail(2011, "activity is error");
            }
        } else {
            AllInServer.getInstance().onLoginFail(2011, "activity is error");
        }
    }

    /**
     * Requires sApi and a valid game id, reporting 2004 otherwise, then reports 1005 if the given
     * Activity is invalid.
     */
    public static void showUserCenter(Activity activity) {
        Flog.d(TAG, "call sdk switch");
        if (sApi != null && NoneUtil.isValidString(AllInSDKClient.getGameId())) {
            if (NoneUtil.isValidActivity(activity)) {
                sApi.showUserCenter(activity);
            } else {
                AllInServer.getInstance().onLoginFail(1005, "activity is error");
            }
        } else {
            AllInServer.getInstance().onLoginFail(2004, "not login");
        }
    }

    /**
     * Reports 1002 when sApi is missing and 1005 without a valid Activity.
     */
    public static void refreshToken() {
        Flog.d(TAG, "call refresh token");
        if (sApi != null) {
            Activity lastActivity = ActivityLifeCycleManager.getInstance().getLastActivity();
            if (NoneUtil.isValidActivity(lastActivity)) {
                sApi.refreshToken(lastActivity);
            } else {
                AllInServer.getInstance().onLoginFail(1005, "activity is error");
            }
        } else {
            AllInServer.getInstance().onLoginFail(1002, " kwai api init failt");
        }
    }

    /**
     * Same checks and codes as refreshToken; the type is mapped through userType2KwaiLogin, and
     * mWxHandler is registered before switching.
     */
    public static void switchLogin(UserType.Login type) {
        Flog.d(TAG, "call switch account " + type);
        if (sApi != null) {
            Activity lastActivity = ActivityLifeCycleManager.getInstance().getLastActivity();
            if (NoneUtil.isValidActivity(lastActivity)) {
                KwaiLoginType t = userType2KwaiLogin(type);
                WxManager.getManager().register(mWxHandler);
                sApi.switchLogin(lastActivity, t);
            } else {
                AllInServer.getInstance().onLoginFail(1005, "activity is error");
            }
        } else {
            AllInServer.getInstance().onLoginFail(1002, " kwai api init failt");
        }
    }

    /**
     * No null check, so initSDK or getVersion must already have created sApi.
     */
    public static void queryAntiAddiction() {
        sApi.queryAdult();
    }

    @Override
    public void enableCustomUI(boolean enable) {
        if (sApi != null) {
            sApi.enableCustomUI(enable);
        }
    }

    /**
     * Starts only the first ActionTask found in the dispatcher's task list and then stops; a null
     * or empty list does nothing. The anti-addiction listener's syncAntiAddict calls this.
     */
    @Override
    public void syncAntiAddictStatus() {
        List<TaskDespatchManager.Task> tasks = TaskDespatchManager.getTasks();
        if (tasks != null && tasks.size() > 0) {
            for (TaskDespatchManager.Task task : tasks) {
                if (task instanceof ActionTask) {
                    ((ActionTask) task).onImmediateStart();
                    break;
                }
            }
        }
    }

    /**
     * Replaces any earlier delegate; passing null detaches it, after which anti-addiction
     * callbacks are ignored.
     */
    @Override
    public void registerAntiAddictDelegate(AllInAntiAddictDelegate listener) {
        mAllinAddictedStatusListener = listener;
    }

    /**
     * Always false; anti-addiction here runs through sGameAntiAddictListener and the takeover set
     * in initSDK.
     */
    @Override
    public boolean needHostingAddictionByAllIn() {
        return false;
    }


    private void onBindSuccess() {
        AllInServer.getInstance().onBindSuccess();
    }

    /**
     * Remaps two SDK bind codes and replaces their messages: 1014 becomes 2007 "cancel by user"
     * and 1013 becomes 1000 "net work error". Any other code passes through with the message
     * given.
     */
    private void onBindFail(int errorCode,String errorMsg){
        if(errorCode == 1014){
            AllInServer.getInstance().onBindFail(2007,"cancel by user");
        }else if(errorCode == 1013){
            AllInServer.getInstance().onBindFail(1000,"net work error");
        }else{
            AllInServer.getInstance().onBindFail(errorCode,errorMsg);
        }
    }
}
