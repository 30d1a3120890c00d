package com.kwai.opensdk.allin.internal.plugins.interfaces;

import android.app.Activity;

import com.kwai.opensdk.allin.client.model.ReportModel;

/**
 * The channel's user plugin: login, account switch, logoff, role data, account center, float
 * window, real name and anti-addiction query, exit. Results come back through AllInServer.
 */
public interface IUser {
    boolean isMethodSupport(String methodName);

    void login();

    void switchLogin();

    void logoff();

    void reportExtraData(ReportModel reportModel);

    void showAccountCenter(Activity activity);

    void showFloat(Activity activity);

    void hideFloat(Activity activity);

    void realNameRegister();

    void queryAntiAddiction();

    void exitApp();
}
