package com.kwai.opensdk.allin.client.listener;

/**
 * Result of the SDK's init: the channel name on success.
 */
public interface AllInInitListener {
    void onSuccess(String channel);

    void onError(int code, String msg);
}
