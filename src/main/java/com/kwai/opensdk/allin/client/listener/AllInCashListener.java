package com.kwai.opensdk.allin.client.listener;

/**
 * Result of a withdrawal (cash out); success and cancel carry the withdrawal's result text.
 */
public interface AllInCashListener {
    void onCashSuccess(String result);

    void onCashCancel(String result);

    void onCashFailure(int code, String msg);
}
