/*
 * Gives the page a copy of the default HTTP headers held by OkHttpManager, as a flat JSON object
 * keyed by header name.
 */
package com.kwai.opensdk.allin.internal.view.jsbridge.handler;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class GetDefaultHeadersHandler extends JsBridgeHandler {
    @Override
    public void handle(final WebView webView, WebViewJsBridgeProxyManager.TitleBarListener listener, Activity activity, String moduleName, String callbackName, Uri uri) {
        WeakReference webViewRef = new WeakReference(webView);
        JSONObject result = new JSONObject();

        try {
            // Each entry's key is cast to String and its value is stored as is. If reading or
            // casting fails partway, the exception is logged and no reply is sent, so the page
            // never receives a partial header set.
            Iterator iterator = OkHttpManager.getDefaultHeaders().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                result.put((String) entry.getKey(), entry.getValue());
            }
            // An empty header map still produces a reply, with an empty object {}.
            evaluateCallback(webViewRef, uri.getQueryParameter("callback"), result, null);
        } catch (Exception e) {
            Flog.e("GetDefaultHeaderBridge", e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "getDefaultHeaders";
    }
}
