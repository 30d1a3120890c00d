/*
 * Implements the SDK's public API on top of static state kept in KwaiAPIFactory, covering login,
 * token refresh, account binding, live and watch-live, payment, cash, the float view,
 * certification and anti-addiction. Outbound actions build a KwaiRequest and go through
 * sendRequest. For requests that need an app check, sendRequest first requires the companion app
 * to validate and to support the API. Replies come back as an Intent; the receiving activity
 * passes it to handleResponse, which branches on the "kwai_command" extra, runs blocking network
 * calls on AsyncTask's executor and finishes that activity. Login and bind outcomes reach
 * registered listeners through dispatchResult, which posts each callback to the main looper.
 */
package com.kwai.opensdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.kwai.opensdk.appcheck.GameTokenManager;
import com.kwai.opensdk.appcheck.KwaiAppChecker;
import com.kwai.opensdk.bind.BindCallback;
import com.kwai.opensdk.bind.BindView;
import com.kwai.opensdk.bind.GameBindKwaiResponse;
import com.kwai.opensdk.certification.CertificationCallback;
import com.kwai.opensdk.certification.CertificationHelper;
import com.kwai.opensdk.certification.CertificationManager;
import com.kwai.opensdk.certification.antiaddiction.AddictionManager;
import com.kwai.opensdk.certification.antiaddiction.GameAntiAddictListener;
import com.kwai.opensdk.common.ActivityTracker;
import com.kwai.opensdk.common.Analytics;
import com.kwai.opensdk.common.BaseResponse;
import com.kwai.opensdk.common.KwaiRequest;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.ToastManager;
import com.kwai.opensdk.common.UrlBuilder;
import com.kwai.opensdk.common.dialog.AlertHelper;
import com.kwai.opensdk.common.data.AddictionInfo;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.common.util.ThreadUtil;
import com.kwai.opensdk.live.GameLiveRequest;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.opensdk.livewatch.GameWatchLiveRequest;
import com.kwai.opensdk.login.AccountLogout;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.login.LoginRequest;
import com.kwai.opensdk.login.LoginResult;
import com.kwai.opensdk.login.auth.response.AuthResponse;
import com.kwai.opensdk.pay.CashParams;
import com.kwai.opensdk.pay.CashTask;
import com.kwai.opensdk.pay.ICashListener;
import com.kwai.opensdk.pay.IPayListener;
import com.kwai.opensdk.pay.PayParams;
import com.kwai.opensdk.pay.PayTask;
import com.kwai.opensdk.pay.activity.GatewayH5PayActivity;
import com.kwai.opensdk.pay.activity.GatewayPayActivity;
import com.kwai.opensdk.platform.PlatformManager;
import com.kwai.opensdk.view.FloatViewManager;
import com.kwai.opensdk.view.SessionSync;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 实际KwaiAPI实现类
 */
final class KwaiAPIImpl implements IKwaiAPI {

    /**
     * Context given at construction and kept for the object's life. It supplies this app's package
     * name to checkCaller and feeds the app checks, the PlatformManager support check and the
     * network calls made inside handleResponse's background tasks.
     */
    private Context context;

    /**
     * Package-private, so only code in com.kwai.opensdk can create an instance.
     */
    KwaiAPIImpl(Context context) {
        this.context = context;
    }
    
    @Override
    public boolean isKwaiAppInstalled() {
        return KwaiAppChecker.isKwaiAppInstalled(context);
    }

    /**
     * True here is the condition sendRequest demands before sending any request whose
     * requiresAppCheck is true.
     */
    @Override
    public boolean isKwaiAppSupportAPI() {
        return KwaiAppChecker.selectAuthScheme(context);
    }
    
    @Override
    public int getKwaiAppSupportAPILevel() {
        return KwaiAppChecker.selectAuthSchemeCode(context);
    }
    
    @Override
    public String getSdkVersion() {
        return KwaiAPIFactory.getVersion();
    }

    /**
     * Returns false without sending when the request is null. For requests that need an app check,
     * it also returns false when validateApp fails or when the API is not supported, and in those
     * two cases notifyFailure is called so the request's own callers hear of the failure.
     * Otherwise the result of send is returned.
     */
    @Override
    public boolean sendRequest(Activity activity, KwaiRequest kwaiRequest) {
        if (null == kwaiRequest) {
            Log.e("com.kwai.opensdk.KwaiAPIV2", "Please give me your request");
            return false;
        } else {
            // validateApp is checked before API support, so a request only reaches the support
            // check once the app has validated; both must pass.
            if (kwaiRequest.requiresAppCheck()) {
                if (!KwaiAPIFactory.validateApp()) {
                    Log.e("com.kwai.opensdk.KwaiAPIV2", "Please install latest kwai app");
                    kwaiRequest.notifyFailure();
                    return false;
                }
                if (!isKwaiAppSupportAPI()) {
                    Log.e("com.kwai.opensdk.KwaiAPIV2", "Please install latest kwai app that support kwai api");
                    kwaiRequest.notifyFailure();
                    return false;
                }
            }
            // The activity must be non-null here because its package name is read. The package
            // name is set only on requests that are actually sent.
            kwaiRequest.setPackageName(activity.getPackageName());
            return kwaiRequest.send(activity);
        }
    }

    /**
     * Returns true when a command was handled. Returns false when a checked command fails
     * checkCaller (which has already finished the activity) or when the command is unknown. The
     * intent must be non-null; a missing kwai_command extra makes every equals test false.
     */
    @Override
    public boolean handleResponse(final Intent intent, final Activity activity) {
        // The auth code is exchanged for a game login by loginByCode, which returns its result
        // directly, so that call runs on AsyncTask's executor rather than on the calling thread.
        if ("kwai.login".equals(intent.getStringExtra("kwai_command"))) {
            if (checkCaller(activity)) {
                final AuthResponse authResponse = new AuthResponse(intent.getExtras());
                Log.v("testLogin", authResponse.isSuccess() + "");
                // The activity is finished right after this task is scheduled, so the task reads
                // only the held context and factory state, never the activity.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        LoginResult loginResult;
                        if (authResponse.isSuccess()) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("result", "1");
                            Analytics.report("allin_sdk_kwai_quick_login_auth_click_result", map);
                            // The auth response is saved before the code exchange, so it is kept
                            // even if the exchange then fails.
                            KwaiAPIFactory.saveAuthResponse(authResponse);
                            loginResult = GameTokenManager
                                    .loginByCode(context, KwaiAPIFactory.getAppId(),
                                            authResponse.getAuthCode());
                            if (loginResult.isLoggedIn()) {
                                // The comparison uses the token held before this login result is
                                // dispatched anywhere. The logout is started with a null callback.
                                if (KwaiAPIFactory.getGameToken() != null
                                        && !KwaiAPIFactory.getGameToken().getGameId()
                                        .equals(loginResult.getGameToken().getGameId())) {
                                    // 不同账号，需要把kwai登陆掉
                                    new AccountLogout().logout(null);
                                }
                            }
                        } else {
                            // A failed auth becomes a LoginResult carrying the auth's own code and
                            // message, so the handler sees the same failure. In the analytics map,
                            // + "" turns a null message into the text "null".
                            loginResult = new LoginResult();
                            loginResult.setResultCode(authResponse.getResultCode());
                            loginResult.setErrorMsg(authResponse.getErrorMsg());
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("result", authResponse.getResultCode() + "");
                            map.put("errorMsg", authResponse.getErrorMsg() + "");
                            Analytics.report("allin_sdk_kwai_quick_login_auth_click_result", map);
                        }
                        // This branch hands its result to the factory's single login handler
                        // rather than calling dispatchResult.
                        if (KwaiAPIFactory.getLoginHandler() != null) {
                            KwaiAPIFactory.getLoginHandler().onLoginResponse(loginResult);
                        } else {
                            Log.e("Login", "getLoginHandler == null ");
                        }
                    }
                });
                activity.finish();
                return true;
            }
        } else if ("kwai.localtoken.login"
                .equals(intent.getStringExtra("kwai_command"))) {
            // localtoken
            activity.finish();
            // The login result is read straight from the intent extras, and no network exchange
            // happens in this branch; the activity has already been finished above.
            final LoginResult loginResult = new LoginResult(intent.getExtras());
            // Certification needs a live activity for its UI, and the responding activity has just
            // been finished, so the top tracked activity is used instead.
            final Activity topActivity = ActivityTracker.getInstance().getTopActivity();
            // Certification starts only when all four hold: there is a top activity, the result is
            // logged in, it carries a token, and it asks for certification. In every other case
            // the result goes to handleLoginResult as if no certification ran.
            if (topActivity != null && loginResult.isLoggedIn()
                    && loginResult.getGameToken() != null && loginResult.needCertification()) {
                Log.e("com.kwai.opensdk.KwaiAPIV2", " 所在的activity " + topActivity);
                CertificationManager
                        .startCertification(topActivity, new CertificationCallback() {
                            @Override
                            public void onCertificationSuccess() {
                                // Both outcomes pass doCertification=true; handleLoginResult
                                // decides whether a failed certification blocks the login.
                                handleLoginResult(loginResult, true, true);
                            }

                            @Override
                            public void onCertificationFailure(int code, String msg) {
                                handleLoginResult(loginResult, true, false);
                            }
                        }, KwaiAPIFactory.getAppId(), loginResult.getGameToken().getGameId(),
                                loginResult.getGameToken().getGameToken(), false);
            } else {
                handleLoginResult(loginResult,false,false);
            }
            return true;
        } else if ("kwai.localtoken.refresh".equals(intent
                .getStringExtra("kwai_command"))) {
            // The token is flagged with setLoginByRefreshToken before dispatch, so the flag is
            // already set when dispatchResult stores the token and posts it to listeners.
            final LoginResult refreshLoginResult = new LoginResult(intent.getExtras());
            final GameToken token = refreshLoginResult.getGameToken();
            if(token !=null){
                token.setLoginByRefreshToken(true);
            }
            dispatchResult(refreshLoginResult);
            // Unlike handleLoginResult, this path only reports the login; it sets no addiction
            // info and does no session sync.
            if(refreshLoginResult.isLoggedIn()){
                KwaiAPIFactory.reportLogin();
                Log.w("Login success"," so report ");
            }

            activity.finish();
            return true;
        } else if ("kwai.internal.game.bind".equals(intent
                .getStringExtra("kwai_command"))) {
            // Unlike the login branch, the auth response here is saved on the calling thread, and
            // only when it succeeded.
            if (checkCaller(activity)) {
                final AuthResponse authResponse = new AuthResponse(intent.getExtras());
                if (authResponse.isSuccess()) {
                    KwaiAPIFactory.saveAuthResponse(authResponse);
                }
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        GameBindKwaiResponse response;
                        if (authResponse.isSuccess()) {
                            // Binding needs a current game session. Without a held game token the
                            // response is result code -1003 with no message.
                            if (KwaiAPIFactory.getGameToken() != null) {
                                response = GameTokenManager
                                        .bindAccount(context, KwaiAPIFactory.getAppId(),
                                                authResponse.getAuthCode(), KwaiAPIFactory
                                                        .getGameToken().getGameId(),
                                                KwaiAPIFactory.getGameToken()
                                                        .getGameToken());
                            } else {
                                response = new GameBindKwaiResponse();
                                response.setResultCode(-1003);
                            }
                        } else {
                            response = new GameBindKwaiResponse();
                            // callback with error.
                            response.setResultCode(authResponse.getResultCode());
                            response.setErrorMsg(authResponse.getErrorMsg());
                        }
                        // The bind callback is invoked on the background thread; it is not posted
                        // to the main looper.
                        BindCallback callback = KwaiAPIFactory.getBindCallback();
                        if (callback != null) {
                            callback.onBindResult(response);
                        }
                    }
                });
                activity.finish();
                return true;
            }
        } else if ("kwai.bind.success"
                .equals(intent.getStringExtra("kwai_command"))) {
            // 绑定成功的回调
            final GameBindKwaiResponse response = new GameBindKwaiResponse();
            // The bind result is parsed from the extras, not fetched. It reaches bind listeners
            // through dispatchResult, and anti-addiction status is resynced afterwards.
            response.parseBundle(intent.getExtras());
            dispatchResult(response);
            activity.finish();
            syncAntiAddictStatus();
            return true;
        } else if ("kwai.live".equals(intent
                .getStringExtra("kwai_command"))
                || "kwai.watchlive".equals(intent
                .getStringExtra("kwai_command"))) {
            // Both live commands share this path; isLive is the only difference and is passed to
            // getLiveAuth.
            if (checkCaller(activity)){
                final AuthResponse authResponse = new AuthResponse(intent.getExtras());

                final boolean isLive = "kwai.live".equals(intent
                        .getStringExtra("kwai_command"));
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        LiveInfo info = new LiveInfo();
                        if (authResponse.isSuccess()) {
                            try {
                                // The game id and token come from the auth's extra data as JSON,
                                // and optString turns missing keys into empty strings. Malformed
                                // JSON throws and is reported as result code -10002 with the
                                // exception message.
                                JSONObject json = new JSONObject(authResponse.getExtraData());
                                info = GameTokenManager.getLiveAuth(context, KwaiAPIFactory.getAppId(),
                                        json.optString("extra_game_id"),
                                        json.optString("extra_game_token"),
                                        authResponse.getAuthCode(),isLive);
                            } catch (Exception e) {
                                Log.e("com.kwai.opensdk.KwaiAPIV2",e.getMessage());
                                info.setResultCode(-10002);
                                info.setErrorMsg(e.getMessage());
                            }
                        } else {
                            info.setResultCode(authResponse.getResultCode());
                            info.setErrorMsg(authResponse.getErrorMsg());
                        }
                        // Results for both kwai.live and kwai.watchlive are sent to this same live
                        // callback.
                        if (KwaiAPIFactory.getLiveCallback() != null) {
                            KwaiAPIFactory.getLiveCallback().onLiveResult(info);
                        } else {
                            Log.e("Login", "getLoginHandler == null ");
                        }
                    }
                });
                activity.finish();
                return true;
            }
        } else {
            // Unknown commands, including a missing kwai_command, finish the activity and then
            // fall through to return false.
            activity.finish();
        }
        return false;
    }

    /**
     * 处理登录结果,这里为了支持实名认证
     * @param loginResult 返回结果
     * @param doCertification 是否进行了实名认证
     * @param isPassed 实名认证是否通过
     */
    private void handleLoginResult(final LoginResult loginResult,boolean doCertification,boolean isPassed) {
        // A failed certification blocks the login only when the result forces certification. In
        // that case listeners get code -100300101 with the switch flag copied over, so they reach
        // onFail, and a toast is shown whose key depends on switch versus normal login. Example:
        // doCertification=true, isPassed=false, forced gives the blocked path; the same inputs
        // without forcing dispatch the original result.
        if(doCertification && !isPassed && loginResult.isForceCertification()){
            LoginResult finalResult = new LoginResult();
            finalResult.setSwitchAccount(loginResult.isSwitchAccount());
            finalResult.setResultCode(-100300101);
            finalResult.setErrorMsg("login fail,need certification");
            dispatchResult(finalResult);
            final String key = loginResult.isSwitchAccount()?"kwai_opensdk_switch_login_fail_need_certification":"kwai_opensdk_login_fail_need_certification";
            ToastManager.showToast(KwaiAPIFactory.getContext(), ResourceManager
                    .getString(KwaiAPIFactory.getContext(),key));
            return;
        }
        // dispatchResult hands a logged-in token to KwaiAPIFactory.onGetGameToken. That happens
        // before the background task below reads KwaiAPIFactory.getGameToken, so this call must
        // stay first.
        dispatchResult(loginResult);
        if(loginResult.isLoggedIn()){
            KwaiAPIFactory.reportLogin();
            Log.w("Login success"," so report ");
        }
        //初始化服务器的防沉迷状态
        if (loginResult != null && loginResult.getGameToken() != null
                && loginResult.getGameToken().getAddictionInfo() != null) {
            AddictionManager.getInstance().setAddictionInfo(loginResult.getGameToken().getAddictionInfo());
        }
        // getUserName returns its result directly, so it runs off the calling thread. For tokens
        // that are not stand-alone, the session sync and the tip alert are then posted to the main
        // looper.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (KwaiAPIFactory.getGameToken() != null &&
                        !KwaiAPIFactory.getGameToken().isStandAlone()) {
                    final String session = GameTokenManager
                            .getUserName(KwaiAPIFactory.getContext(), KwaiAPIFactory.getAppId(), KwaiAPIFactory
                                    .getGameToken().getGameId(), KwaiAPIFactory.getGameToken()
                                    .getGameToken());
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            SessionSync.sync(session, KwaiAPIFactory.getContext());
                            String tip = loginResult.getTipMessage();
                            Activity topActivity = ActivityTracker.getInstance().getTopActivity();
                            // The tip alert appears only when the result has a non-empty tip and
                            // an activity is tracked; its button has a null listener.
                            if (!TextUtils.isEmpty(tip) && topActivity != null) {
                                AlertHelper.show(topActivity, ResourceManager
                                                .getString(topActivity, "kwai_opensdk_tip"), tip,
                                        ResourceManager.getString(topActivity, "kwai_opensdk_sure"), null);
                            }
                        }
                    });
                } else {
                    Log.e("Login", "localtoken:gameToken== null");
                }
            }
        });
    }

    @Override
    public void login(Activity activity) {
        sendRequest(activity, new LoginRequest());
    }

    @Override
    public void login(Activity activity, KwaiLoginType loginType) {
        LoginRequest request = new LoginRequest();
        request.setLoginType(loginType);
        sendRequest(activity, request);
    }

    /**
     * Switch variants set setSwitchAccount on the request. dispatchResult sends results whose
     * isSwitchAccount is true to onSwitchAccount instead of onSuccess.
     */
    @Override
    public void switchLogin(Activity activity) {
        LoginRequest request = new LoginRequest();
        request.setSwitchAccount(true);
        sendRequest(activity, request);
    }

    @Override
    public void switchLogin(Activity activity, KwaiLoginType loginType) {
        LoginRequest request = new LoginRequest();
        request.setSwitchAccount(true);
        request.setLoginType(loginType);
        sendRequest(activity, request);
    }

    @Override
    public void refreshToken(Activity activity) {
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.setLoginType(KwaiLoginType.REFRESH);
        sendRequest(activity, loginRequest);
    }

    @Override
    public void requestNewAuthorize(Activity activity, KwaiLoginType type) {
        LoginRequest request = new LoginRequest();
        request.setRequestNewAuthorize(true);
        request.setLoginType(type);
        sendRequest(activity, request);
    }

    @Override
    public void requestLive(Activity activity, String gameID, String gameToken) {
        sendRequest(activity, new GameLiveRequest(gameID, gameToken));
    }

    /**
     * This is the same request as requestLive except for the third constructor argument, true.
     */
    @Override
    public void changeLiveUser(Activity activity, String gameID, String gameToken) {
        sendRequest(activity, new GameLiveRequest(gameID, gameToken, true));
    }

    /**
     * The remote logout runs only when a game token is held. clearLoginState runs regardless, so
     * calling logoff while logged out still resets local state.
     */
    @Override
    public void logoff() {
        if (KwaiAPIFactory.getGameToken() != null) {
            new AccountLogout().logout(null);
        }
        KwaiAPIFactory.clearLoginState();
        
        //确保一定是在主线程关闭浮标
        new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				FloatViewManager.dismiss();
			}
        });       
    }

    /**
     * Returns true whenever the token, login, activity-type and not-already-showing conditions all
     * hold, even if the activity is null or finishing and nothing is shown. A null activity passes
     * every instanceof test, so only the inner check stops it. Pay gateway and web view activities
     * never get the float view.
     */
    @Override
    public boolean showFloatView(Activity activity) {
        if (KwaiAPIFactory.getGameToken() != null && KwaiAPIFactory.isLogin()
                && !(activity instanceof GatewayPayActivity)
                && !(activity instanceof GatewayH5PayActivity)
                && !(activity instanceof KwaiWebViewActivity)
                && (FloatViewManager.activityView == null || !FloatViewManager.activityView.isShowing())) {
            if (activity != null && !activity.isFinishing()) {
                FloatViewManager.getFloatView(activity).show();
            }
            return true;
        }
        return false;
    }

    /**
     * The return value reflects only whether a game token is held, not whether anything was
     * hidden.
     */
    @Override
    public boolean hideFloatView(Activity activity) {
        if (KwaiAPIFactory.getGameToken() != null) {
            if (activity != null && !activity.isFinishing()) {
                FloatViewManager.hide(activity);
            }
            return true;
        }
        return false;
    }

    /**
     * VISITOR, REFRESH and STAND_ALONE are always supported. APP needs the companion app to be
     * installed and to support the API, and QQ and WEIXIN depend on PlatformManager. Any other
     * type, including null, yields false.
     */
    @Override
    public boolean isSupportAPI(KwaiLoginType type) {
        IKwaiAPI iKwaiAPI = KwaiAPIFactory.createKwaiAPI();
        return type == KwaiLoginType.VISITOR ||
                type == KwaiLoginType.REFRESH ||
                type == KwaiLoginType.STAND_ALONE ||
                (type == KwaiLoginType.APP && iKwaiAPI.isKwaiAppInstalled() &&
                        iKwaiAPI.isKwaiAppSupportAPI()) ||
                ((type == KwaiLoginType.QQ || type == KwaiLoginType.WEIXIN) && PlatformManager
                        .getInstance().isSupport(type, context));
    }

    /**
     * Every register and unregister method below ignores null listeners; the listener lists
     * themselves live in KwaiAPIFactory.
     */
    @Override
    public void registerLoginListener(ILoginListener clientLoginListener) {
        if (clientLoginListener != null) {
            KwaiAPIFactory.registerLoginListener(clientLoginListener);
        }
    }

    @Override
    public void unRegisterLoginListener(ILoginListener clientLoginListener) {
        if (clientLoginListener != null) {
            KwaiAPIFactory.unRegisterLoginListener(clientLoginListener);
        }
    }

    @Override
    public void registerPayListener(IPayListener payListener) {
        if (payListener != null) {
            KwaiAPIFactory.registerPayListener(payListener);
        }
    }

    @Override
    public void unRegisterPayListener(IPayListener payListener) {
        if (payListener != null) {
            KwaiAPIFactory.unRegisterPayListener(payListener);
        }
    }

    @Override
    public void registerCashListener(ICashListener cashListener) {
        if (cashListener != null) {
            KwaiAPIFactory.registerCashListener(cashListener);
        }
    }

    @Override
    public void unRegisterCashListener(ICashListener cashListener) {
        if (cashListener != null) {
            KwaiAPIFactory.unRegisterCashListener(cashListener);
        }
    }

    @Override
    public void registerBindListener(IBindListener bindListener) {
        if (bindListener != null) {
            KwaiAPIFactory.registerBindListener(bindListener);
        }
    }

    @Override
    public void unReigsterBindListener(IBindListener bindListener) {
        if (bindListener != null) {
            KwaiAPIFactory.unRegisterBindListener(bindListener);
        }
    }

    @Override
    public void registerLiveListener(ILiveListener liveListener) {
        if (liveListener != null) {
            KwaiAPIFactory.registerLiveListener(liveListener);
        }
    }


    @Override
    public void unRegisterLiveListener(ILiveListener liveListener) {
        if (liveListener != null) {
            KwaiAPIFactory.unRegisterLiveListener(liveListener);
        }
    }

    @Override
    public void registerWatchLiveListener(IWatchLiveListener liveListener) {
        if (liveListener != null) {
            KwaiAPIFactory.registerWatchLiveListener(liveListener);
        }
    }

    @Override
    public void unRegisterWatchLiveListener(IWatchLiveListener liveListener) {
        if (liveListener != null) {
            KwaiAPIFactory.unRegisterWatchLiveListener(liveListener);
        }
    }

    @Override
    public void requestWatchLive(Activity activity,String gameID, String gameToken) {
        sendRequest(activity,new GameWatchLiveRequest(gameID,gameToken));
    }

    /**
     * An empty or null liveToken returns null without a request. Otherwise getLiveToken's result
     * is returned directly on the calling thread, with false as its last argument.
     */
    @Override
    public LiveInfo refreshWatchLive(Context context, String gameID, String gameToken, String liveToken) {
        if(TextUtils.isEmpty(liveToken)){
            return null;
        }
        return GameTokenManager.getLiveToken(context,KwaiAPIFactory.getAppId(), gameID, gameToken, false);
    }

    /**
     * PayTask is told only whether a game token is held; the params are passed through unchanged.
     */
    @Override
    public void pay(Activity activity, PayParams params) {
        PayTask payTask = new PayTask(params);
        payTask.startPay(KwaiAPIFactory.getGameToken() != null, activity);
    }

    /**
     * With no game token, both the id and the token become empty strings. The token is read only
     * when the game id is non-empty, so a held token with gameId "" also gives gameToken "".
     */
    @Override
    public void cash(Activity activity, String orderId, int amount) {
        String gameId = KwaiAPIFactory.getGameToken() != null ? KwaiAPIFactory.getGameToken().getGameId() : "";
        String gameToken = TextUtils.isEmpty(gameId) ? "" : KwaiAPIFactory.getGameToken().getGameToken();
        CashTask task = new CashTask(new CashParams(gameId,gameToken,orderId,amount),new CashCallback());
        task.cash(activity);
    }

    /**
     * Builds the same id and token pair as cash, but CashParams gets no amount.
     */
    @Override
    public void showCashList(Activity activity, String orderId) {
        String gameId = KwaiAPIFactory.getGameToken() != null ? KwaiAPIFactory.getGameToken().getGameId() : "";
        String gameToken = TextUtils.isEmpty(gameId) ? "" : KwaiAPIFactory.getGameToken().getGameToken();
        CashTask task = new CashTask(new CashParams(gameId,gameToken,orderId),new CashCallback());
        task.showCashList(activity);
    }

    /**
     * 检测包是否是合法的
     *
     * @return true表示合法，false表示非法
     */
    private boolean checkCaller(Activity activity) {
        // Calls from this app's own package pass at once. Otherwise a non-null calling package
        // other than the single hard-coded one is refused, and any caller that remains must still
        // pass validateApp. Each refusal finishes the activity before returning false. On Android,
        // getCallingPackage is non-null only for activities started for a result.
        if (!context.getPackageName().equals(activity.getCallingPackage())) {
            // 伴侣应用以 startActivity 回传时调用方为空；可知的其他调用方一律拒绝
            if (activity.getCallingPackage() != null && !"com.smile.gifmaker".equals(activity.getCallingPackage())) {
                Log.e("com.kwai.opensdk.KwaiAPIV2", "Package name is " + activity.getCallingPackage());
                activity.finish();
                return false;
            }
            if (!KwaiAPIFactory.validateApp()) {
                Log.e("com.kwai.opensdk.KwaiAPIV2", "Signature wrong.");
                activity.finish();
                return false;
            }
        }
        return true;
    }


    /**
     * Public entry that routes results to listeners. LoginResult and GameBindKwaiResponse are
     * handled, and any other type is ignored. Each listener gets its own main-looper post, so
     * callbacks run on the main thread after this method returns, in list order.
     */
    public void dispatchResult(final BaseResponse response) {
        if (response instanceof LoginResult) {
            // The token of a logged-in result is passed to KwaiAPIFactory.onGetGameToken before
            // any listener callback is posted.
            if(response!=null && ((LoginResult)response).isLoggedIn()){
                KwaiAPIFactory.onGetGameToken(((LoginResult)response).getGameToken());
            }
            if (KwaiAPIFactory.getClientLoginListenerList() != null) {
                final LoginResult loginResult = (LoginResult) response;
                for (final ILoginListener listener : KwaiAPIFactory
                        .getClientLoginListenerList()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            // Success means result code 1 together with a non-null token; anything
                            // else calls onFail, where + "" turns a null message into "null". The
                            // switch flag only chooses between onSwitchAccount and onSuccess.
                            if (loginResult.isSwitchAccount()) {
                                if (loginResult.getResultCode() == 1
                                        && loginResult.getGameToken() != null) {
                                    listener.onSwitchAccount(loginResult.getGameToken());
                                } else {
                                    listener.onFail(loginResult.getResultCode(), loginResult.getErrorMsg() + "");
                                }
                            } else {
                                if (loginResult.getResultCode() == 1
                                        && loginResult.getGameToken() != null) {
                                    listener.onSuccess(loginResult.getGameToken());
                                } else {
                                    listener.onFail(loginResult.getResultCode(), loginResult.getErrorMsg() + "");
                                }
                            }
                        }

                    });

                }
            }
        }  else if (response instanceof GameBindKwaiResponse) {
            if (KwaiAPIFactory.getClientBindListenerList() != null) {
                final GameBindKwaiResponse bindResponse = (GameBindKwaiResponse) response;
                for (final IBindListener listener : KwaiAPIFactory
                        .getClientBindListenerList()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Bind success is judged by result code 1 alone; every other code goes
                            // to onFail.
                            if (bindResponse.getResultCode() == 1) {

                                listener.onSuccess();
                            } else {
                                listener.onFail(bindResponse.getResultCode(), bindResponse.getErrorMsg() + "");
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void bind(Activity activity) {
        BindView.startLogin(activity, null);
    }

    @Override
    public void bind(Activity activity, KwaiLoginType type) {
        BindView.startLogin(activity, type);
    }

    /**
     * The scope variant passes a null type, false and the scope. The other two bind variants pass
     * the given type, or null.
     */
    @Override
    public void bind(Activity activity, String scope) {
        BindView.startLoginWithScope(activity, null, false, scope, null);
    }

    /**
     * When not logged in, the callback gets -100; for a tourist login it gets -103, each with a
     * localized message and only if the callback is non-null. Otherwise certification runs with
     * the game id and token read from the factory. On success, anti-addiction status is resynced
     * after the caller's callback.
     */
    @Override
    public void startUserCertification(Activity activity,
                                       final CertificationCallback callback) {
        if (!KwaiAPIFactory.isLogin()) {
            if (callback != null) {
                callback.onCertificationFailure(
                        -100,
                        ResourceManager.getString(activity, "kwai_opensdk_certification_faild_not_login"));
            }
        } else if (KwaiAPIFactory.isTouristLogin()) {
            if (callback != null) {
                callback.onCertificationFailure(
                        -103,
                        ResourceManager.getString(activity, "kwai_opensdk_certification_faild_not_spport_tourist"));
            }
        } else {
            CertificationManager.startCertification(activity, new CertificationCallback() {
                @Override
                public void onCertificationSuccess() {
                    if(callback!=null){
                        callback.onCertificationSuccess();
                    }
                    syncAntiAddictStatus();
                }

                @Override
                public void onCertificationFailure(int code, String msg) {
                    if(callback!=null){
                        callback.onCertificationFailure(code,msg);
                    }
                }
            }, KwaiAPIFactory.getAppId(), KwaiAPIFactory
                    .getGameToken().getGameId(), KwaiAPIFactory
                    .getGameToken().getGameToken(),true);

        }
    }

    /**
     * These five anti-addiction settings are all forwarded to static methods of
     * CertificationHelper; this object keeps none of them.
     */
    @Override
    public void registerGameAntiAddictListener(GameAntiAddictListener gameAntiAddictListener) {
        CertificationHelper.setAntiAddictListener(gameAntiAddictListener);
    }

    @Override
    public void enableCustomUI(boolean disableUI) {
        CertificationHelper.setAntiAddictCustomUI(disableUI);
    }

    @Override
    public void syncAntiAddictStatus() {
        CertificationHelper.syncAntiAddict();
    }

    @Override
    public void takeOverAntiAddictRequest(boolean takeOverAntiAddict) {
        CertificationHelper.setAntiAddictTakeOver(takeOverAntiAddict);
    }

    @Override
    public void setAntiAddictResponseIfTakeOver(AddictionInfo addictionInfo) {
        CertificationHelper.updateAddictionInfo(addictionInfo);
    }

    /**
     * Does nothing without a game token. Otherwise it opens the web view with a title bar, a
     * localized title and a URL built from the app id, game id, token and change flag. The request
     * code 1003 travels only as an extra, since startActivity is used rather than a result
     * request.
     */
    @Override
    public void showUserCenter(Activity activity) {
        if(KwaiAPIFactory.getGameToken() != null){
            Intent intent = new Intent(activity, KwaiWebViewActivity.class);
            Bundle data = new Bundle();
            data.putBoolean("extra_need_show_title", true);
            String title = ResourceManager.getString(activity, "kwai_opensdk_user_center");
            data.putString("extra_title", title);
            data.putString("extra_url", UrlBuilder.build(KwaiAPIFactory.getAppId(), KwaiAPIFactory
                    .getGameToken()
                    .getGameId(), KwaiAPIFactory.getGameToken().getGameToken(), UrlBuilder.buildChangeParam(KwaiAPIFactory.getHasChange())));
            data.putInt("extra_request_code", 1003);
            intent.putExtras(data);
            activity.startActivity(intent);
        }
    }

    @Override
    public void setFloatViewInitLocation(FloatViewInitLocation initLocation) {
        FloatViewManager.setInitLocation(initLocation);
    }

    /**
     * The token is checked on the calling thread and again on the worker thread, since factory
     * state can change between scheduling and running. The query's outcome is not returned from
     * here.
     */
    @Override
    public void queryAdult() {
        if(KwaiAPIFactory.getGameToken()!=null){
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    if(KwaiAPIFactory.getGameToken()!=null){
                        CertificationManager.queryUserCertification(KwaiAPIFactory.getContext(),KwaiAPIFactory.getAppId(),KwaiAPIFactory.getGameToken().getGameId(),KwaiAPIFactory.getGameToken().getGameToken());
                    }
                }
            });
        }
    }

    /**
     * Forwarded to FloatViewManager; this method does not show or hide the view itself.
     */
    @Override
    public void setFloatViewRedIconStatus(boolean hasRedPoint) {
        FloatViewManager.setRedIconStatus(hasRedPoint);
    }


}
