/*
 * Answers the page's query about whether feedback is enabled. It replies 1 under the key result
 * when AllInFeedBackClient reports feedback enabled, and 0 otherwise.
 */
package com.kwai.opensdk.allin.internal.view.jsbridge.handler;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.kwai.opensdk.allin.client.AllInFeedBackClient;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class CheckFeedbackVisibleHandler extends JsBridgeHandler {
    @Override
    public void handle(final WebView webView, WebViewJsBridgeProxyManager.TitleBarListener listener, Activity activity, String moduleName, String callbackName, Uri uri) {
        try {
            JSONObject result = new JSONObject();
            result.put("result", AllInFeedBackClient.isFeedBackEnable()?1:0);
            // The reply goes to the JavaScript function named by the callback query parameter, not
            // the callbackName argument. If anything fails, such as a null uri, the error is only
            // logged and the page gets no reply.
            evaluateCallback(new WeakReference<WebView>(webView), uri.getQueryParameter("callback"), result, null);
        } catch (Exception e) {
            Flog.e("CheckShowFeedBackBridge", e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "checkShowFeedback";
    }
}
