/*
 * Forwards an analytics action from the page to SDKReport, with optional parameters decoded from a
 * JSON object in the query string.
 */
package com.kwai.opensdk.allin.internal.view.jsbridge.handler;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ReportActionHandler extends JsBridgeHandler {
    @Override
    public void handle(WebView webView, WebViewJsBridgeProxyManager.TitleBarListener listener, Activity activity, String moduleName, String callbackName, Uri uri) {
        try{
            String actionName = uri.getQueryParameter("actionName");
            // Without an actionName nothing is reported.
            if(!TextUtils.isEmpty(actionName)) {
                Map<String, String> actionParams = null;
                String actionParamStr = uri.getQueryParameter("actionParams");
                // A missing actionParams passes a null map to SDKReport. A present one must be a
                // JSON object, and each value becomes a string, so {"level":3,"ok":true} yields
                // level→"3" and ok→"true".
                if(actionParamStr!=null){
                    actionParams = new HashMap<>();
                    JSONObject param = new JSONObject(actionParamStr);
                    Iterator<String> iterator = param.keys();
                    while(iterator.hasNext()){
                        String key = iterator.next();
                        actionParams.put(key, param.optString(key));
                    }
                }
                SDKReport.report(actionName,actionParams);
            }
        }catch (Exception e){
            // Malformed actionParams throws before report is called, so the action is dropped and
            // only logged.
            Flog.e("ReportActionBridge",e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "reportAction";
    }
}
