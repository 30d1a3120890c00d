package com.kwai.opensdk.phonelogin.callback;

/**
 * The outcome of asking the passport to send an SMS code.
 */
public interface SendCodeCallback {

    void onSendSuccess();

    void onSendFailure(int code, String msg);
}
