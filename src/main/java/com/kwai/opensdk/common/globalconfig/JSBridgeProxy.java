package com.kwai.opensdk.common.globalconfig;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

/**
 * The host's JS bridge for the SDK's web pages, handed over through
 * GlobalConfigListener.getJsBridgeProxy().
 */
public interface JSBridgeProxy {

    /**
     * @return true when the bridge handled the call
     */
    boolean jsParser(WebView webView, WebViewTitleBarListener titleBarListener, Activity activity, String url, String content);

    void onActivityResult(WebView webView, Activity activity, int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(WebView webView, Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void onDestory(String url);

    void syncCookie(String url);

    void onBackPressed(WebView webView, Activity activity);

    void onPageLoaded(WebView webView, WebViewTitleBarListener titleBarListener);
}
