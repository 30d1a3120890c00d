/*
 * Exposes a JavaScript interface, named KwaiGameHideToolbar by NativeJsBridge.getJsName, that
 * shows or hides the toolbar of the BaseWebView with the given id based on a JSON message.
 */
package com.kwai.opensdk.allin.internal.view.jsbridge.handler;

import android.text.TextUtils;

import com.kwai.opensdk.allin.client.listener.AllInWebViewListener;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.view.webview.BaseWebView;

import org.json.JSONObject;

public class HideToolbarBridge extends NativeJsBridge {
    public HideToolbarBridge(String apiName,final int webViewId) {
        super(apiName,webViewId, "HideToolbar", new AllInWebViewListener() {
            @Override
            public void didReceiveJSMessage(String msg) {
                BaseWebView base = BaseWebView.findById(webViewId);
                if(base!=null&& !TextUtils.isEmpty(msg)) {
                    try{
                        JSONObject param = new JSONObject(msg);
                        // optInt yields 0 for a missing type, so {"type":1} hides the toolbar
                        // while {} shows it. Any number other than 0 or 1 is ignored.
                        int type = param.optInt("type");

                        if (type == 0) {
                            base.setToolbarVisible(true);
                        } else if (type == 1) {
                            base.setToolbarVisible(false);
                        }
                    }catch (Exception e){
                        // Messages that are not valid JSON are logged at verbose level only.
                        Flog.v("NativeJSHideToolbar",e.getMessage());
                    }
                }
            }
        });
    }
}
