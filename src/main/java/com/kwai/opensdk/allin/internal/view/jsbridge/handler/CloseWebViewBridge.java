/*
 * Exposes a JavaScript interface, named KwaiGameCloseWebView by NativeJsBridge.getJsName, that
 * closes and destroys the BaseWebView with the given id.
 */
package com.kwai.opensdk.allin.internal.view.jsbridge.handler;

import android.app.Activity;

import com.kwai.opensdk.allin.client.listener.AllInWebViewListener;
import com.kwai.opensdk.allin.internal.view.webview.BaseWebView;

public class CloseWebViewBridge extends NativeJsBridge{
    public CloseWebViewBridge(Activity activity,String apiName, final int webViewId) {
        super(apiName,webViewId, "CloseWebView", new AllInWebViewListener() {
            @Override
            public void didReceiveJSMessage(String msg) {
                // The message text is ignored. If no view is registered under webViewId nothing
                // happens; otherwise closeWindow runs before destroy.
                BaseWebView base = BaseWebView.findById(webViewId);
                if(base!=null){
                    base.closeWindow();
                    base.destroy();
                }
            }
        });
    }
}
