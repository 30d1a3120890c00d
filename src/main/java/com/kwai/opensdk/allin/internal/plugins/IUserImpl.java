/*
 * Gives user plugins a base whose action methods do nothing until overridden, and answers support
 * queries from one static list of method names shared by every subclass.
 */
package com.kwai.opensdk.allin.internal.plugins;

import android.app.Activity;

import com.kwai.opensdk.allin.client.model.ReportModel;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IUser;

public abstract class IUserImpl implements IUser {

    /**
     * Must be filled before isMethodSupport can return true: while it is null, every name is
     * unsupported.
     */
    public static String[] methods;

    @Override
    public boolean isMethodSupport(String method) {
        boolean findMethod = false;
        if (methods != null) {
            for (String methodItem : methods) {
                // Matching is exact and case-sensitive, and the first hit ends the scan.
                if (methodItem.equals(method)) {
                    findMethod = true;
                    break;
                }
            }
        }
        return findMethod;
    }

    @Override
    public void login() {

    }

    @Override
    public void switchLogin() {

    }

    @Override
    public void logoff() {

    }

    @Override
    public void reportExtraData(ReportModel reportModel) {

    }

    @Override
    public void showAccountCenter(Activity act) {

    }

    @Override
    public void showFloat(Activity act) {

    }

    @Override
    public void hideFloat(Activity act) {

    }

    @Override
    public void realNameRegister() {
    }

    @Override
    public void queryAntiAddiction() {
    }

    /**
     * 退出游戏
     */
    @Override
    public void exitApp() {

    }

}
