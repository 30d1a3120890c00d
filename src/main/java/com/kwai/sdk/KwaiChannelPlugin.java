/*
 * Forwards each AllIn user, pay and cash call to the matching KwaiSDK static method and keeps no
 * state of its own. The constructor fills the inherited methods array with the operation names the
 * plugin offers. No call here returns an outcome. The boolean methods return true as soon as the
 * call has been handed on, before anything is known. Arguments that KwaiSDK does not take, such as
 * listeners and the permission flag, are dropped here.
 */
package com.kwai.sdk;

import android.app.Activity;

import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.plugins.IUserImpl;
import com.kwai.opensdk.allin.internal.plugins.interfaces.ICash;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPay;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IUserV2;

import java.util.Map;

/**
 * The "ks" channel's user, pay and cash plugin: each AllIn call goes to the matching KwaiSDK
 * static call; the results come back through KwaiSDK's listeners and AllInServer.
 */
public class KwaiChannelPlugin extends IUserImpl implements IPay, ICash, IUserV2 {

    public KwaiChannelPlugin() {
        // User operations are listed first, then pay, cash and cash_list. An operation overridden
        // below but left out of this array is not advertised through this list.
        methods = new String[]{"login", "logoff", "switchLogin", "showFloat", "hideFloat",
                "showAccountCenter", "realNameRegister", "queryAntiAddiction", "login-v2",
                "REFRESH_TOKEN", "SWITCH_ACCOUNT", "bind", "bind_v2", "close_float",
                "pay", "cash", "cash_list"};
    }

    @Override
    public void login() {
        KwaiSDK.login();
    }

    @Override
    public void switchLogin() {
        KwaiSDK.switchLogin();
    }

    @Override
    public void logoff() {
        KwaiSDK.logoff();
    }

    @Override
    public void showAccountCenter(Activity act) {
        // The account center maps to KwaiSDK's user center, shown on the given activity.
        KwaiSDK.showUserCenter(act);
    }

    @Override
    public void showFloat(Activity act) {
        KwaiSDK.showFloatView(act);
    }

    @Override
    public void hideFloat(Activity act) {
        KwaiSDK.hideFloatView(act);
    }

    @Override
    public void realNameRegister() {
        KwaiSDK.realNameRegister();
    }

    @Override
    public void queryAntiAddiction() {
        KwaiSDK.queryAntiAddiction();
    }

    @Override
    public void pay(PayModel payModel) {
        KwaiSDK.pay(payModel);
    }

    /** The channel adds nothing to the server order. */
    @Override
    public Map<String, String> getExtraData() {
        // This returns null rather than an empty map, so a caller must check for null before
        // reading entries.
        return null;
    }

    @Override
    public void cash(Activity activity, String jsonStr, int amount) {
        KwaiSDK.cash(activity, jsonStr, amount);
    }

    @Override
    public void showCashList(Activity activity, String extra) {
        KwaiSDK.showCashList(activity, extra);
    }

    @Override
    public boolean login(AllInUserListener listener, UserType.Login loginType, boolean needCheckPermission) {
        // The listener and needCheckPermission are not passed on. Only the login type reaches
        // KwaiSDK, and true means the login was started, not that it succeeded.
        KwaiSDK.loginV2(loginType);
        return true;
    }

    @Override
    public boolean refreshToken(AllInUserListener listener) {
        // The listener is ignored here as well. The refreshed token comes back through KwaiSDK's
        // own listeners.
        KwaiSDK.refreshToken();
        return true;
    }

    /** The channel has no consumption report; it is only logged. */
    @Override
    public void reportGameConsumption(double amount) {
        Flog.d("KwaiChannelPlugin", "game consumption " + amount);
    }

    @Override
    public void switchLogin(UserType.Login loginType) {
        KwaiSDK.switchLogin(loginType);
    }

    @Override
    public boolean bind() {
        KwaiSDK.bind();
        return true;
    }

    @Override
    public boolean bind(UserType.Login loginType) {
        // This has the same shape as bind(): the type is forwarded, and true is returned without
        // waiting for the bind.
        KwaiSDK.bind(loginType);
        return true;
    }

    @Override
    public void closeFloat() {
        KwaiSDK.closeFloat();
    }

    /** Types the channel logs in with directly; WEIXIN and QQ depend on the installed apps. */
    @Override
    public boolean isSupportLoginWithoutUi(UserType.Login loginType) {
        // The check is by reference equality on the enum constants. It is true for these four
        // types only; every other type, null included, gives false.
        return loginType == UserType.Login.VISITOR || loginType == UserType.Login.STAND_ALONE
                || loginType == UserType.Login.PHONE || loginType == UserType.Login.CHANNEL;
    }
}
