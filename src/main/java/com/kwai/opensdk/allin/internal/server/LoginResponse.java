package com.kwai.opensdk.allin.internal.server;

import com.kwai.opensdk.allin.client.model.AccountModel;

/**
 * The parsed result of a successful login: the account, the channel open id and whether the user
 * must still pass real-name certification.
 */
public class LoginResponse {
    private boolean needCertification;
    private AccountModel accountModel;
    private String openId;

    public boolean isNeedCertification() {
        return needCertification;
    }

    public void setNeedCertification(boolean needCertification) {
        this.needCertification = needCertification;
    }

    public AccountModel getAccountModel() {
        return accountModel;
    }

    public void setAccountModel(AccountModel accountModel) {
        this.accountModel = accountModel;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }
}
