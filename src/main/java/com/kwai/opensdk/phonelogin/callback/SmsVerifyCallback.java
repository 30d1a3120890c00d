package com.kwai.opensdk.phonelogin.callback;

/**
 * The outcome of logging in with an SMS code.
 */
public interface SmsVerifyCallback {

    void onSuccess();

    void onFailure();
}
