/*
 * Exposes a JavaScript interface, named KwaiGameSetWebViewOrientation by NativeJsBridge.getJsName,
 * that switches the orientation of the BaseWebView with the given id.
 */
package com.kwai.opensdk.allin.internal.view.jsbridge.handler;

import android.text.TextUtils;

import com.kwai.opensdk.allin.client.enums.AllInWebViewOrientation;
import com.kwai.opensdk.allin.client.listener.AllInWebViewListener;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.view.webview.BaseWebView;

import org.json.JSONObject;

public class SetOrientationBridge extends NativeJsBridge{
    public SetOrientationBridge(String apiName,final int webViewId) {
        super(apiName,webViewId, "SetWebViewOrientation", new AllInWebViewListener() {
            @Override
            public void didReceiveJSMessage(String msg) {
                BaseWebView base = BaseWebView.findById(webViewId);
                // Empty messages and unknown ids are skipped before any parsing.
                if(base!=null&& !TextUtils.isEmpty(msg)) {
                    try{
                        JSONObject param = new JSONObject(msg);
                        // type 0 selects Landscape and 1 selects Portrait; other numbers are
                        // ignored. Because optInt returns 0 for a missing key, {} selects
                        // Landscape.
                        int type = param.optInt("type");

                        if (type == 0) {
                            base.setWebViewOrientation(AllInWebViewOrientation.Landscape);
                        } else if (type == 1) {
                            base.setWebViewOrientation(AllInWebViewOrientation.Portrait);
                        }
                    }catch (Exception e){
                        // Invalid JSON is logged as an error and changes nothing.
                        Flog.e("NativeJSSetWebViewOri",e.getMessage());
                    }
                }
            }
        });
    }
}
