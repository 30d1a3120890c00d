/*
 * Sets the red dot on the title bar's right button from the page's hasNew query parameter.
 */
package com.kwai.opensdk.allin.internal.view.jsbridge.handler;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;

public class SetTopRightBtnStyleHandler extends JsBridgeHandler {
    @Override
    public void handle(final WebView webView, WebViewJsBridgeProxyManager.TitleBarListener listener, Activity activity, String moduleName, String callbackName, Uri uri) {
        // Only the exact string 1 shows the dot; a missing parameter or any other value, such as
        // true, hides it. With no listener nothing happens.
        boolean hasNew = "1".equals(uri.getQueryParameter("hasNew"));
        if (listener != null) {
            if (hasNew) {
                listener.setRightRedDotVisible(true);
            } else {
                listener.setRightRedDotVisible(false);
            }
        }
    }

    @Override
    public String getName() {
        return "setTopRightBtnStyle";
    }
}
