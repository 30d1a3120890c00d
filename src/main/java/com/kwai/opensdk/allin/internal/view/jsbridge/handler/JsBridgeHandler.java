/*
 * Base for bridge handlers that the page reaches by name: each subclass returns its key from
 * getName and does its work in handle. Many handlers reply through the shared evaluateCallback
 * helper, which runs a named JavaScript function in the WebView on the UI thread. Activity and
 * permission results are routed through the same handler.
 */
package com.kwai.opensdk.allin.internal.view.jsbridge.handler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListener;
import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public abstract class JsBridgeHandler {


    /**
     * H5调用Native的逻辑处理
     */
    public void handle(final WebView webView, WebViewJsBridgeProxyManager.TitleBarListener listener,
                       Activity activity, String moduleName, String callbackName, Uri uri) {

    }


    /**
     * Default does nothing; handlers that start activities can override it.
     */
    public void onActivityResult(WebView webView, Activity activity, int requestCode, int resultCode, Intent data) {

    }

    /**
     * Forwards the permission result to every ActivityLifeCycleListener from GlobalData, whichever
     * handler made the request.
     */
    public void dispatchRequestPermissionsResult(WebView webView,Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        for (ActivityLifeCycleListener listener:GlobalData.getActivityLifeCycleListener()) {
            listener.onRequestPermissionsResult(activity,requestCode,permissions,grantResults);
        }
    }

    /**
     * Builds a call such as cb({"result":1}) from functionName and the JSON text of result,
     * prefixed with javascript:.
     */
    public static void evaluateCallback(final WeakReference<WebView> webViewRef, final String functionName, final JSONObject result,
                                        final ValueCallback<String> callback) {
        if (webViewRef != null && webViewRef.get() != null) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the runnable runs later, and the WebView may have been
                    // collected in between.
                    if (webViewRef != null && webViewRef.get() != null) {
                        // From KitKat on, evaluateJavascript is used and callback receives the
                        // value. Older versions go through loadUrl, which does not use callback.
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
                            webViewRef.get().evaluateJavascript("javascript:" + functionName + "(" + result.toString() + ")",callback);
                        }else{
                            webViewRef.get().loadUrl("javascript:" + functionName + "(" + result.toString() + ");");
                        }
                    }
                }
            });
        }
    }

    public abstract String getName();


}
