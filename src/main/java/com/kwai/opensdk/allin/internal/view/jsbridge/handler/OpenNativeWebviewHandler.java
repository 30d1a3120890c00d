/*
 * Opens a URL from the page in a new AllInWebViewActivity with its title bar shown.
 */
package com.kwai.opensdk.allin.internal.view.jsbridge.handler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.kwai.opensdk.allin.internal.activity.AllInWebViewActivity;
import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;

public class OpenNativeWebviewHandler extends JsBridgeHandler{
    @Override
    public void handle(WebView webView, WebViewJsBridgeProxyManager.TitleBarListener listener, Activity activity, String moduleName, String callbackName, Uri uri) {
        String url = uri.getQueryParameter("url");
        // A missing or empty url query parameter does nothing. Otherwise the url is passed as
        // webview_url with extra_need_show_title set to true, and the page gets no reply.
        if(!TextUtils.isEmpty(url)){
            Intent intent = new Intent(activity, AllInWebViewActivity.class);
            intent.putExtra("extra_need_show_title", true);
            intent.putExtra("webview_url", url);
            activity.startActivity(intent);
        }
    }

    @Override
    public String getName() {
        return "openNativeWebview";
    }
}
