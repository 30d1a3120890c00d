package com.kwai.opensdk;

/**
 * Bind results for the SDK's client.
 */
public interface IBindListener {
    void onSuccess();

    void onFail(int errorCode, String errorMsg);
}
