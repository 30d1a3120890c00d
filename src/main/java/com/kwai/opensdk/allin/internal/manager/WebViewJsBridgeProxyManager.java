package com.kwai.opensdk.allin.internal.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.kwai.opensdk.allin.client.listener.AllInWebViewListener;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.view.jsbridge.handler.CheckFeedbackVisibleHandler;
import com.kwai.opensdk.allin.internal.view.jsbridge.handler.CheckNetworkTypeHandler;
import com.kwai.opensdk.allin.internal.view.jsbridge.handler.CloseWebViewBridge;
import com.kwai.opensdk.allin.internal.view.jsbridge.handler.FeedbackLogHandler;
import com.kwai.opensdk.allin.internal.view.jsbridge.handler.FinishHandler;
import com.kwai.opensdk.allin.internal.view.jsbridge.handler.GetDefaultHeadersHandler;
import com.kwai.opensdk.allin.internal.view.jsbridge.handler.GetGameUidHandler;
import com.kwai.opensdk.allin.internal.view.jsbridge.handler.GoBackHandler;
import com.kwai.opensdk.allin.internal.view.jsbridge.handler.HideToolbarBridge;
import com.kwai.opensdk.allin.internal.view.jsbridge.handler.JsBridgeHandler;
import com.kwai.opensdk.allin.internal.view.jsbridge.handler.NativeJsBridge;
import com.kwai.opensdk.allin.internal.view.jsbridge.handler.OpenNativeWebviewHandler;
import com.kwai.opensdk.allin.internal.view.jsbridge.handler.ReportActionHandler;
import com.kwai.opensdk.allin.internal.view.jsbridge.handler.SetOrientationBridge;
import com.kwai.opensdk.allin.internal.view.jsbridge.handler.SetTopRightBtnStyleHandler;
import com.kwai.opensdk.allin.internal.view.jsbridge.handler.UploadBridge;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The bridge between an SDK web page and the native side. A page calls a handler by navigating
 * (location or iframe) to {@code kwaigame://<handler name>?callback=<js function>&<params>}; the
 * handler answers through {@code javascript:<callback>(<json>)}. The close, hide-toolbar and
 * orientation bridges and the game's own bridges are JS objects ({@code window.KwaiGame<name>.exec(json)}).
 * Each web view has its own manager, so a handler keeps its state (e.g. the pending upload) per
 * page.
 */
public class WebViewJsBridgeProxyManager {

    public static final String SCHEME = "kwaigame";

    private static final String[] COOKIE_NAMES = {"app_id", "game_id", "game_token"};

    public interface TitleBarListener {
        void setRightRedDotVisible(boolean visible);

        void setRightBtnText(String text, View.OnClickListener listener);
    }

    private final Map<String, JsBridgeHandler> handlers = new LinkedHashMap<>();
    private final UploadBridge uploadBridge = new UploadBridge();

    public WebViewJsBridgeProxyManager() {
        register(new CheckFeedbackVisibleHandler());
        register(new CheckNetworkTypeHandler());
        register(new FeedbackLogHandler());
        register(new FinishHandler());
        register(new GetDefaultHeadersHandler());
        register(new GetGameUidHandler());
        register(new GoBackHandler());
        register(new OpenNativeWebviewHandler());
        register(new ReportActionHandler());
        register(new SetTopRightBtnStyleHandler());
        register(uploadBridge);
    }

    private void register(JsBridgeHandler handler) {
        handlers.put(handler.getName(), handler);
    }

    /**
     * True when the url was a bridge call (handled here, not to be loaded); false for every page
     * url (http, https, about, ...).
     */
    public boolean iFrameJSParser(WebView webView, TitleBarListener listener, Activity activity, String pageUrl, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        if (!SCHEME.equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String name = uri.getHost();
        JsBridgeHandler handler = name == null ? null : handlers.get(name);
        if (handler == null) {
            Flog.w("WebViewJsBridge", "no handler for " + url + " on " + pageUrl);
            return true;
        }
        try {
            handler.handle(webView, listener, activity, name, uri.getQueryParameter("callback"), uri);
        } catch (Exception e) {
            Flog.e("WebViewJsBridge", name + " failed: " + e);
        }
        return true;
    }

    /**
     * A new page starts without the previous page's title-bar button.
     */
    public void onPageLoaded(WebView webView, TitleBarListener listener) {
        if (listener != null) {
            listener.setRightBtnText(null, null);
        }
    }

    /**
     * Gives the page the user's app id, game id and token as cookies of its url.
     */
    public void syncCookie(String url, boolean doSync) {
        if (!doSync || TextUtils.isEmpty(url)) {
            return;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String[] values = {DataUtil.getAppId(), UserPlugin.getInstance().getSdkUserId(), UserPlugin.getInstance().getSdkToken()};
        for (int i = 0; i < COOKIE_NAMES.length; i++) {
            cookieManager.setCookie(url, COOKIE_NAMES[i] + "=" + (values[i] == null ? "" : values[i]));
        }
        cookieManager.flush();
    }

    public void addJavaInterface(final Activity activity, String url, WebView webView, int webViewId) {
        if (webView == null) {
            return;
        }
        NativeJsBridge[] bridges = {
                webViewId != 0 ? new CloseWebViewBridge(activity, "closeWebView", webViewId)
                        // SDK 自己打开的页面没有编号（findById 找不到）：关闭它所在的 Activity
                        : new NativeJsBridge("closeWebView", webViewId, "CloseWebView", new AllInWebViewListener() {
                            @Override
                            public void didReceiveJSMessage(String msg) {
                                activity.finish();
                            }
                        }),
                new HideToolbarBridge("hideToolbar", webViewId),
                new SetOrientationBridge("setWebViewOrientation", webViewId)};
        for (NativeJsBridge bridge : bridges) {
            webView.addJavascriptInterface(bridge, bridge.getJsName());
        }
        AllInWebViewHolder holder = AllInWebViewHolder.getById(webViewId);
        if (holder != null) {
            for (Map.Entry<String, AllInWebViewListener> entry : holder.getBridgeMap().entrySet()) {
                NativeJsBridge bridge = new NativeJsBridge(entry.getKey(), webViewId, entry.getKey(), entry.getValue());
                webView.addJavascriptInterface(bridge, bridge.getJsName());
            }
        }
    }

    public void onBackPress(WebView webView, Activity activity) {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (activity != null) {
            activity.finish();
        }
    }

    /**
     * The page at url closed: the cookies syncCookie gave it expire.
     */
    public void onDestory(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        for (String name : COOKIE_NAMES) {
            cookieManager.setCookie(url, name + "=; Max-Age=0");
        }
        cookieManager.flush();
    }

    public void onActivityResult(WebView webView, Activity activity, int requestCode, int resultCode, Intent data) {
        for (JsBridgeHandler handler : handlers.values()) {
            handler.onActivityResult(webView, activity, requestCode, resultCode, data);
        }
    }

    /**
     * Every handler's dispatch hands the result to all SDK permission listeners, so it goes out once,
     * through the one handler that asks for a permission.
     */
    public void onRequestPermissionsResult(WebView webView, Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        uploadBridge.dispatchRequestPermissionsResult(webView, activity, requestCode, permissions, grantResults);
    }
}
