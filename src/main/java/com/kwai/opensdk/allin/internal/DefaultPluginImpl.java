/*
 * Default implementation of the user, pay and cash plugin interfaces, kept as one eagerly created
 * singleton. Login, account switch, logout, pay, real-name and anti-addiction calls finish
 * synchronously: each builds its result locally and hands it straight to the listener held by
 * UserPlugin, PayPlugin or AllInServer, with no network or UI step. The other calls only log or do
 * nothing. Those listeners must be registered before these calls, because they are dereferenced
 * without null checks.
 */
package com.kwai.opensdk.allin.internal;

import android.app.Activity;

import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.client.model.PayResultModel;
import com.kwai.opensdk.allin.client.model.ReportModel;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.plugins.PayPlugin;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.plugins.interfaces.ICash;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPay;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IUser;
import com.kwai.opensdk.allin.internal.server.AllInServer;

import java.util.Map;

public class DefaultPluginImpl implements IUser, IPay, ICash {
    private static final DefaultPluginImpl INSTANCE = new DefaultPluginImpl();

    public static DefaultPluginImpl getInstance() {
        return INSTANCE;
    }

    /**
     * True when GlobalData holds no properties at all; the map from getProperties is used as if it
     * were never null.
     */
    public boolean hasNoProperties() {
        return GlobalData.getProperties().isEmpty();
    }

    @Override
    public void cash(Activity activity, String jsonStr, int from) {
    }

    @Override
    public void exitApp() {
    }

    @Override
    public Map<String, String> getExtraData() {
        // Callers receive null rather than an empty map and must check for it.
        return null;
    }

    @Override
    public boolean isMethodSupport(String methodName) {
        // Reports every method name as supported, so no caller feature is gated off by this
        // implementation.
        return true;
    }

    @Override
    public void showCashList(Activity activity, String extra) {
    }

    @Override
    public void hideFloat(Activity activity) {
        Flog.d("DefaultImpl", "调用隐藏悬浮窗");
    }

    @Override
    public void login() {
        Flog.d("DefaultImpl", "调用成功");
        // The token is a fixed string, while the user id and the sign get the current time in
        // milliseconds as a suffix, so each login yields a different user id.
        AccountModel accountModel = new AccountModel();
        accountModel.setSdkToken("abcdefghijklmn");
        accountModel.setSdkUserId("abc" + System.currentTimeMillis());
        accountModel.setSdkTokenSign("sing_" + System.currentTimeMillis());
        UserPlugin.getInstance().getUserListener().onSuccess(accountModel);
    }

    @Override
    public void logoff() {
        Flog.d("DefaultImpl", "调用登出");
        UserPlugin.getInstance().getUserListener().onLogout();
    }

    @Override
    public void pay(PayModel payInfoModel) {
        Flog.d("DefaultImpl", "调用支付");
        PayResultModel payResultModel = new PayResultModel();
        payResultModel.setProductID("ProductID" + System.currentTimeMillis());
        // Only the request's extension is echoed back; the product id is built from the current
        // time, not taken from the request. payInfoModel must be non-null.
        payResultModel.setExtension(payInfoModel.getExtension());
        PayPlugin.getInstance().getPayListener().finish(payResultModel);
    }

    @Override
    public void queryAntiAddiction() {
        Flog.d("DefaultImpl", "调用实名查询");
        // Passes code 0 and a JSON body whose status field is "2" directly to AllInServer, as
        // though a query had answered.
        AllInServer.getInstance().onQueryResult(0, "{\"status\":\"2\"}");
    }

    @Override
    public void realNameRegister() {
        Flog.d("DefaultImpl", "调用实名注册");
        UserPlugin.getInstance().getRealNameListener().onQueryResult("success");
    }

    @Override
    public void reportExtraData(ReportModel extra) {
        Flog.d("DefaultImpl", "调用上报");
    }

    @Override
    public void showAccountCenter(Activity activity) {
        Flog.d("DefaultImpl", "调用游戏中心");
    }

    @Override
    public void showFloat(Activity activity) {
        Flog.d("DefaultImpl", "调用显示悬浮窗");
    }

    @Override
    public void switchLogin() {
        Flog.d("DefaultImpl", "调用切换帐号");
        // Builds the account exactly as login does but reports it through onSwitchAccount instead
        // of onSuccess.
        AccountModel accountModel = new AccountModel();
        accountModel.setSdkToken("abcdefghijklmn");
        accountModel.setSdkUserId("abc" + System.currentTimeMillis());
        accountModel.setSdkTokenSign("sing_" + System.currentTimeMillis());
        UserPlugin.getInstance().getUserListener().onSwitchAccount(accountModel);
    }

}
