/*
 * Wraps blocking HTTP calls. Each call picks its transport afresh: the host's HttpProxy from
 * GlobalConfig when one is set, or the built-in DIRECT proxy otherwise. In get and both post
 * methods, any exception is logged and turned into null, so callers check for null only. get folds
 * its params into the query string, while the post methods pass params through as the form.
 */
package com.kwai.opensdk.common.util;

import android.net.Uri;

import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.common.globalconfig.GlobalConfig;
import com.kwai.opensdk.common.globalconfig.HttpProxy;

import java.util.Map;

/**
 * Blocking HTTP of the open SDK. Every call goes through the host's HttpProxy
 * (GlobalConfig.getHttpProxy(), set by KwaiAPIFactory.init), or straight to OkHttpManager before
 * that. Returns the body, or null on failure. Note the argument order: (url, params, headers).
 */
public class NetUtil {

    /**
     * Fallback transport: each method forwards its arguments unchanged to
     * OkHttpManager.HttpProxyImpl.
     */
    private static final HttpProxy DIRECT = new HttpProxy() {
        @Override
        public String get(String url, Map<String, String> headers, Map<String, String> cookies) {
            return OkHttpManager.HttpProxyImpl.get(url, headers, cookies);
        }

        @Override
        public String postData(String url, Map<String, String> headers, String content, Map<String, String> cookies) {
            return OkHttpManager.HttpProxyImpl.postData(url, headers, content, cookies);
        }

        @Override
        public String postFrom(String url, Map<String, String> headers, Map<String, String> params) {
            return OkHttpManager.HttpProxyImpl.postFrom(url, headers, params);
        }

        @Override
        public String postFormJSON(String url, Map<String, String> headers, Map<String, String> params) {
            return OkHttpManager.HttpProxyImpl.postFormJSON(url, headers, params);
        }

        @Override
        public void setOnceCookie(Map<String, String> cookies) {
            OkHttpManager.HttpProxyImpl.setOnceCookie(cookies);
        }
    };

    /**
     * The proxy is looked up on every call rather than cached, so a proxy set after startup is
     * used from the next request on.
     */
    private static HttpProxy proxy() {
        HttpProxy proxy = GlobalConfig.getHttpProxy();
        return proxy != null ? proxy : DIRECT;
    }

    public static String get(String url, Map<String, String> params, Map<String, String> headers) {
        // Example: a url ending /p?a=1 with params {b: "x y"} becomes /p?a=1&b=x%20y. Existing
        // query parameters stay, and Uri.Builder encodes each key and value. Null or empty params
        // leave the url untouched.
        if (params != null && !params.isEmpty()) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            url = builder.build().toString();
        }
        try {
            // No cookies go with a get from here; a cookie has to be set through setOnceCookie
            // first.
            return proxy().get(url, headers, null);
        } catch (Exception e) {
            Log.e("NetUtil", "get " + e.getMessage());
            return null;
        }
    }

    public static String postFrom(String url, Map<String, String> params, Map<String, String> headers) {
        try {
            // params and headers swap places here to match HttpProxy's (url, headers, params)
            // order.
            return proxy().postFrom(url, headers, params);
        } catch (Exception e) {
            Log.e("NetUtil", "postFrom " + e.getMessage());
            return null;
        }
    }

    public static String postFormJSON(String url, Map<String, String> params, Map<String, String> headers) {
        try {
            // Same argument swap as postFrom.
            return proxy().postFormJSON(url, headers, params);
        } catch (Exception e) {
            Log.e("NetUtil", "postFormJSON " + e.getMessage());
            return null;
        }
    }

    /**
     * Cookies for the next request; callers reset with an empty map afterwards.
     */
    public static void setOnceCookie(Map<String, String> cookies) {
        // The cookies go to whichever proxy is current at this moment, so they only reach the next
        // request if that request resolves to the same proxy.
        proxy().setOnceCookie(cookies);
    }
}
