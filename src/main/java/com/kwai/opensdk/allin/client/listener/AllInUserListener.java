package com.kwai.opensdk.allin.client.listener;

import com.kwai.opensdk.allin.client.model.AccountModel;

/**
 * Results of login, logout and account switch.
 */
public interface AllInUserListener {
    void onSuccess(AccountModel model);

    void onLogout();

    void onSwitchAccount(AccountModel model);

    void onError(int code, String msg);
}
