package com.kwai.opensdk.pay;

/**
 * The outcome of a withdrawal.
 */
public interface ICashListener {

    void onWithdrawSuccess(String withDrawId);

    void onWithdrawFailure(int errorCode, String errorMsg);

    void onWithdrawCancel(String withDrawId);
}
