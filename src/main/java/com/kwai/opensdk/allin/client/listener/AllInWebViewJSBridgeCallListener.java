package com.kwai.opensdk.allin.client.listener;

/**
 * Result of a call into the page's JS bridge.
 */
public interface AllInWebViewJSBridgeCallListener {
    void onResult(String result);
}
