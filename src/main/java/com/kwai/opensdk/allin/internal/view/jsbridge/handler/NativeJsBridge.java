/*
 * Object exposed to page JavaScript under KwaiGame plus a suffix. Its exec method forwards a page
 * message to a native AllInWebViewListener on the UI thread, subject to a per-WebView check.
 */
package com.kwai.opensdk.allin.internal.view.jsbridge.handler;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.kwai.opensdk.allin.client.listener.AllInWebViewListener;
import com.kwai.opensdk.allin.internal.manager.AllInWebViewHolder;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;

public class NativeJsBridge {
    /**
     * apiName is what the registered callback's onRequestDenied receives. instanceId finds both
     * the AllInWebViewHolder entry and, in subclasses, the BaseWebView.
     */
    String apiName;
    int instanceId;
    AllInWebViewListener listener;
    String nameSuffix;
    public NativeJsBridge(String apiName, int webViewId, String nameSuffix, AllInWebViewListener listener){
        this.instanceId = webViewId;
        this.listener = listener;
        this.nameSuffix = nameSuffix;
        this.apiName = apiName;
    }
    public String getJsName(){
        return "KwaiGame"+nameSuffix;
    }
    @JavascriptInterface
    public void exec(final String jsonParam){
        // the message only reaches the listener when no registered callback takes the call
        if(AllInWebViewHolder.getById(instanceId) == null
                || AllInWebViewHolder.getById(instanceId).getCallback() == null ||
                !AllInWebViewHolder.getById(instanceId).getCallback().onRequestDenied(apiName)
                ||TextUtils.isEmpty(apiName)){
            // JavascriptInterface methods run on a WebView background thread, so the listener call
            // is posted to the UI thread. Forwarding happens when the holder or its callback is
            // missing, when onRequestDenied returns false, or when apiName is empty.
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    if(listener!=null) {
                        listener.didReceiveJSMessage(jsonParam);
                    }
                }
            });
        }
    }
}
