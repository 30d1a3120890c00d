/*
 * Starts a log file upload for the page and reports to it in two steps. The page first gets an
 * immediate reply with result 2, then a later reply from FeedbackUploadListener once the upload
 * finishes or fails.
 */
package com.kwai.opensdk.allin.internal.view.jsbridge.handler;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class FeedbackLogHandler extends JsBridgeHandler {
    @Override
    public void handle(final WebView webView, WebViewJsBridgeProxyManager.TitleBarListener listener, Activity activity, String moduleName, String callbackName, Uri uri) {

        // The immediate reply and the background task share one weak reference, so the upload work
        // does not keep the WebView alive.
        WeakReference webViewRef = new WeakReference(webView);


        try {
            JSONObject result = new JSONObject();
            result.put("result", 2);
            evaluateCallback(webViewRef, uri.getQueryParameter("callback"), result, null);
        } catch (Exception e) {
            Flog.e("FeedBackLogBridge", e.getMessage());
        }

        // The upload is handed to ThreadUtil.execute even if the immediate reply failed. The
        // page's callback function is therefore called twice under the same name.
        ThreadUtil.execute(new FeedbackUploadTask(this, webViewRef, uri));
    }


    @Override
    public String getName() {
        return "feedbackLog";
    }
}
