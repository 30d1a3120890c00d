/*
 * Lets the page close the hosting screen by finishing the Activity passed to the handler, without
 * sending any reply to the page.
 */
package com.kwai.opensdk.allin.internal.view.jsbridge.handler;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;

public class FinishHandler extends JsBridgeHandler{
    @Override
    public void handle(final WebView webView, WebViewJsBridgeProxyManager.TitleBarListener listener, Activity activity, String moduleName, String callbackName, Uri uri) {
        activity.finish();
    }

    @Override
    public String getName() {
        return "finish";
    }
}
