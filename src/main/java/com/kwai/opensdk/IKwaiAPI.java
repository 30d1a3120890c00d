/*
 * Declares what the game can call on the open SDK: app and API-level checks, login and account
 * switching, binding, live and watch-live grants, pay and cash withdrawal, certification and
 * anti-addiction, and the float ball. The results of login, pay, cash, bind, live and watch-live
 * go to the listener types that have register and unregister pairs here, not to return values.
 * KwaiAPIFactory.createKwaiAPI() builds one KwaiAPIImpl behind this interface and returns that
 * same object on every later call.
 */
package com.kwai.opensdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.kwai.opensdk.certification.CertificationCallback;
import com.kwai.opensdk.certification.antiaddiction.GameAntiAddictListener;
import com.kwai.opensdk.common.KwaiRequest;
import com.kwai.opensdk.common.data.AddictionInfo;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.pay.ICashListener;
import com.kwai.opensdk.pay.IPayListener;
import com.kwai.opensdk.pay.PayParams;

/**
 * The open SDK's API (login, bind, live, pay, certification, float ball), made by
 * KwaiAPIFactory.createKwaiAPI().
 */
public interface IKwaiAPI {
    boolean isKwaiAppInstalled();

    boolean isKwaiAppSupportAPI();

    int getKwaiAppSupportAPILevel();

    String getSdkVersion();

    boolean sendRequest(Activity activity, KwaiRequest kwaiRequest);

    boolean handleResponse(Intent intent, Activity activity);

    void login(Activity activity);

    void login(Activity activity, KwaiLoginType loginType);

    void switchLogin(Activity activity);

    void switchLogin(Activity activity, KwaiLoginType loginType);

    void refreshToken(Activity activity);

    void requestNewAuthorize(Activity activity, KwaiLoginType type);

    void requestLive(Activity activity, String gameID, String gameToken);

    void changeLiveUser(Activity activity, String gameID, String gameToken);

    void logoff();

    boolean showFloatView(Activity activity);

    boolean hideFloatView(Activity activity);

    boolean isSupportAPI(KwaiLoginType type);

    /**
     * KwaiAPIFactory keeps one list per listener type here, and its lists ignore null and already
     * registered listeners.
     */
    void registerLoginListener(ILoginListener clientLoginListener);

    void unRegisterLoginListener(ILoginListener clientLoginListener);

    void registerPayListener(IPayListener payListener);

    void unRegisterPayListener(IPayListener payListener);

    void registerCashListener(ICashListener cashListener);

    void unRegisterCashListener(ICashListener cashListener);

    void registerBindListener(IBindListener bindListener);

    void unReigsterBindListener(IBindListener bindListener);

    void registerLiveListener(ILiveListener liveListener);

    void unRegisterLiveListener(ILiveListener liveListener);

    void registerWatchLiveListener(IWatchLiveListener liveListener);

    void unRegisterWatchLiveListener(IWatchLiveListener liveListener);

    void requestWatchLive(Activity activity, String gameID, String gameToken);

    /**
     * Unlike requestWatchLive, this hands back the LiveInfo directly rather than through
     * IWatchLiveListener, and needs a Context, not an Activity.
     */
    LiveInfo refreshWatchLive(Context context, String gameID, String gameToken, String liveToken);

    void pay(Activity activity, PayParams params);

    /**
     * CashCallback passes the withdrawal outcomes it receives to every listener in
     * KwaiAPIFactory.getCashListeners().
     */
    void cash(Activity activity, String orderId, int amount);

    void showCashList(Activity activity, String orderId);

    void bind(Activity activity);

    /**
     * Bind overloads: no argument, a KwaiLoginType, or a scope string.
     */
    void bind(Activity activity, KwaiLoginType type);

    void bind(Activity activity, String scope);

    void startUserCertification(Activity activity, CertificationCallback callback);

    void registerGameAntiAddictListener(GameAntiAddictListener gameAntiAddictListener);

    void enableCustomUI(boolean disableUI);

    void syncAntiAddictStatus();

    void takeOverAntiAddictRequest(boolean takeOverAntiAddict);

    void setAntiAddictResponseIfTakeOver(AddictionInfo addictionInfo);

    void showUserCenter(Activity activity);

    /**
     * FloatViewInitLocation names a corner; its isLeft and isTop split that corner into the two
     * screen edges.
     */
    void setFloatViewInitLocation(FloatViewInitLocation initLocation);

    void queryAdult();

    void setFloatViewRedIconStatus(boolean hasRedPoint);
}
