/*
 * Returns the game user id held by AllInFeedBackClient to the page under the key uid.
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

public class GetGameUidHandler extends JsBridgeHandler {
    @Override
    public void handle(final WebView webView, WebViewJsBridgeProxyManager.TitleBarListener listener, Activity activity, String moduleName, String callbackName, Uri uri) {
        try {
            JSONObject result = new JSONObject();
            result.put("uid", AllInFeedBackClient.getGameUserId());
            // The reply goes to the function named in the callback query parameter. Any exception,
            // including one from a null uri, is logged and no reply follows.
            evaluateCallback(new WeakReference<WebView>(webView), uri.getQueryParameter("callback"), result, null);
        } catch (Exception e) {
            Flog.e("GetGameUIDBridge", e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "getGameUid";
    }
}
