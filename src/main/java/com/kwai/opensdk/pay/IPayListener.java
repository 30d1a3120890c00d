package com.kwai.opensdk.pay;

/**
 * The outcome of a pay at the gateway.
 */
public interface IPayListener {

    /**
     * @param callback the provider that took the money
     * @param order    the order that is paid
     */
    void onCallPayClientSuccess(String callback, String order);

    void onPayFailure(String errorCode, String errorMsg, String callback);
}
