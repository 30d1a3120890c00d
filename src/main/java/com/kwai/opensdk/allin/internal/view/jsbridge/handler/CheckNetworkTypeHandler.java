/*
 * Reports the current network type to the page as a small code under the key type, derived from
 * NetworkUtil's active network type.
 */
package com.kwai.opensdk.allin.internal.view.jsbridge.handler;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class CheckNetworkTypeHandler extends JsBridgeHandler {
    @Override
    public void handle(final WebView webView, WebViewJsBridgeProxyManager.TitleBarListener listener, Activity activity, String moduleName, String callbackName, Uri uri) {
        try {
            JSONObject result = new JSONObject();
            int activeNetworkType = NetworkUtil.getActiveNetworkType(webView.getContext());
            int type;
            // Mapping traced: an active type of 1 gives 3, any other positive value such as 2
            // gives 2, and zero or a negative value gives 1.
            if(activeNetworkType>0){
                if (1 == activeNetworkType) {
                    type = 3;
                }else{
                    type = 2;
                }
            }else{
                type = 1;
            }

            result.put("type",type);
            // As in the other query handlers, the code goes to the function named by the callback
            // query parameter. Exceptions are logged and produce no reply.
            evaluateCallback(new WeakReference<WebView>(webView), uri.getQueryParameter("callback"), result, null);
        } catch (Exception e) {
            Flog.e("CheckNetworkTypeBridge", e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "checkNetworkType";
    }
}
