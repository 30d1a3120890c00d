package com.kwai.opensdk.common.globalconfig;

import java.util.Map;

/**
 * The host's HTTP client, handed over through GlobalConfigListener.getHttpProxy(). Each call
 * blocks and returns the response body, or null when the request fails.
 */
public interface HttpProxy {

    String get(String url, Map<String, String> headers, Map<String, String> cookies);

    String postData(String url, Map<String, String> headers, String content, Map<String, String> cookies);

    String postFrom(String url, Map<String, String> headers, Map<String, String> params);

    String postFormJSON(String url, Map<String, String> headers, Map<String, String> params);

    /**
     * Cookies sent with the next request only.
     */
    void setOnceCookie(Map<String, String> cookies);
}
