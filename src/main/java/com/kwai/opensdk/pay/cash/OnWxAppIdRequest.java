package com.kwai.opensdk.pay.cash;

/**
 * Told the WeChat app id a withdrawal goes to.
 */
public interface OnWxAppIdRequest {

    void onWxAppIdRequest(String wxAppID);
}
