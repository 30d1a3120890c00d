/*
 * Links each web view opened for an AllInWebViewClient to an integer id, so web view code can find
 * the client by that id and forward events to its listener. The constructor takes an id from a
 * counter starting at 100 and registers the holder in a static map; release drops the client and
 * the map entry. loadUrl reuses a BaseWebView already registered under the id, or creates one,
 * either a FloatWebView over the activity content or AllInWebViewActivity launched with the id.
 * The other methods look the view up by id on each call.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.kwai.opensdk.allin.client.AllInWebViewClient;
import com.kwai.opensdk.allin.client.enums.AllInWebViewOrientation;
import com.kwai.opensdk.allin.client.enums.AllInWebViewShareOption;
import com.kwai.opensdk.allin.client.enums.AllInWebViewWindowStyle;
import com.kwai.opensdk.allin.client.listener.AllInWebViewJSBridgeCallListener;
import com.kwai.opensdk.allin.client.listener.AllInWebViewListener;
import com.kwai.opensdk.allin.client.model.AllInWebViewConfig;
import com.kwai.opensdk.allin.internal.activity.AllInWebViewActivity;
import com.kwai.opensdk.allin.internal.view.webview.BaseWebView;
import com.kwai.opensdk.allin.internal.view.webview.FloatWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * 按webview id保存对应的holder，使webview的回调能够转发给打开它的AllInWebViewClient。
 */
public class AllInWebViewHolder {

    /**
     * Ids start at 100 and are handed out once each per process.
     */
    private static AtomicInteger idGenerator = new AtomicInteger(100);

    /**
     * A plain HashMap; an entry, and with it the holder and its client, stays reachable until
     * release is called.
     */
    private static Map<Integer, AllInWebViewHolder> instances = new HashMap<>();

    private AllInWebViewClient client;

    private int webViewId = 0;

    /**
     * Each method does nothing, or returns false, once release has cleared the client or when the
     * client has no listener.
     */
    public WebViewCallback callback = new WebViewCallback() {
        @Override
        public void onShareOptionClicked(AllInWebViewShareOption shareOption) {
            if (client != null && client.webViewListener != null) {
                client.webViewListener.didClickWebViewShareOption(client, shareOption);
            }
        }

        @Override
        public void onLoadStarted() {
            if (client != null && client.webViewListener != null) {
                client.webViewListener.didStartLoad(client);
            }
        }

        @Override
        public boolean onRequestDenied(String url) {
            if (client != null && client.webViewListener != null) {
                return client.webViewListener.shouldDenyRequest(client, url);
            }
            return false;
        }

        @Override
        public void onLoadFinished() {
            if (client != null && client.webViewListener != null) {
                client.webViewListener.didFinishLoad(client);
            }
        }

    };

    public AllInWebViewHolder(AllInWebViewClient client) {
        webViewId = idGenerator.getAndIncrement();
        this.client = client;
        instances.put(webViewId, this);
    }

    public void release() {
        client = null;
        instances.remove(webViewId);
    }

    /**
     * Returns the client's own map when present, otherwise a new empty map on each call, so
     * changes made to that map are not kept.
     */
    public Map<String, AllInWebViewListener> getBridgeMap() {
        if (client != null && client.bridgeMap!=null) {
            return client.bridgeMap;
        }
        return new HashMap<>();
    }

    /**
     * Null when no view is registered under this holder's id.
     */
    public View getWebView() {
        return BaseWebView.findById(webViewId);
    }

    public String getCurrentUrl() {
        BaseWebView webView = BaseWebView.findById(webViewId);
        if (webView != null && webView.getWebView() != null) {
            return webView.getWebView().getUrl();
        } else {
            return "";
        }
    }

    public int getId() {
        return webViewId;
    }

    public AllInWebViewHolder.WebViewCallback getCallback() {
        return callback;
    }

    public interface WebViewCallback {

        void onShareOptionClicked(AllInWebViewShareOption shareOption);

        void onLoadStarted();

        boolean onRequestDenied(String url);

        void onLoadFinished();
    }

    /**
     * Does nothing for an empty URL or when the client or its activity is missing.
     */
    public void loadUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (client == null || client.activity == null) {
            return;
        }
        BaseWebView baseWebView = BaseWebView.findById(webViewId);
        if (baseWebView != null) {
            baseWebView.loadUrl(url);
        } else {

            final AllInWebViewConfig config = client.config;
            // A null config leads to the full-screen activity; any window style other than
            // FullScreen opens a floating view.
            boolean showInFloatingWindow = config != null && !AllInWebViewWindowStyle.FullScreen.equals(config.windowStyle);
            if (showInFloatingWindow) {
                Intent intent = new Intent();
                intent.putExtra("game_webview_id", webViewId);
                intent.putExtra("webview_url", url);
                if (config != null) {
                    intent.putExtra("hide_progress", config.hideProgressBar);
                }

                FloatWebView floatWebView = new FloatWebView(client.activity, intent);

                int width = client.activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
                int height = client.activity.getWindow().getWindowManager().getDefaultDisplay().getHeight();

                // Default size: on a 1080x1920 screen the halves are 540 and 960, width is capped
                // at the smaller 540, and the window is 540x540 unless the config gives an
                // explicit size.
                int floatingWindowWidth = width / 2;
                int floatingWindowHeight = height / 2;
                if (floatingWindowWidth > floatingWindowHeight) {
                    floatingWindowWidth = floatingWindowHeight;
                }
                if (client.config!=null&&client.config.getFloatingWindowSize()!=null){
                    floatingWindowWidth = client.config.getFloatingWindowSize().width;
                    floatingWindowHeight = client.config.getFloatingWindowSize().height;
                } else {
                    // default floating window is a square
                    floatingWindowHeight = floatingWindowWidth;
                }

                // Centres the window by default, e.g. x = (1080-540)/2 = 270 and y = (1920-540)/2
                // = 690.
                int xStartPosition = (width - floatingWindowWidth) / 2;
                int yStartPosition = (height - floatingWindowHeight) / 2;
                if (client.config!=null&&client.config.getFloatWindowTopLeftCornerPoint()!=null){
                    // Configured corner values are percentages of the screen; e.g. 10 and 20 on
                    // 1080x1920 give 108 and 384, multiplied before dividing to keep integer
                    // precision.
                    xStartPosition = client.config.getFloatWindowTopLeftCornerPoint().xAxisComparison * width / 100;
                    yStartPosition = client.config.getFloatWindowTopLeftCornerPoint().yAxisComparision * height / 100;
                }

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(floatingWindowWidth, floatingWindowHeight);
                params.leftMargin = xStartPosition;
                params.topMargin = yStartPosition;
                ((FrameLayout)client.activity.getWindow().getDecorView().findViewById(android.R.id.content)).addView(floatWebView, params);

            } else {
                // The full-screen path also passes the toolbar, share option and orientation
                // settings, which the floating window does not receive.
                final Intent intent = new Intent(client.activity,
                        AllInWebViewActivity.class);
                intent.putExtra("webview_url", url);
                intent.putExtra("game_webview_id", webViewId);
                if (config != null) {
                    intent.putExtra("hide_toolbar", config.hideToolBar);
                    intent.putExtra("share_options", config.shareValue);
                    AllInWebViewOrientation orientation = config.orientation;
                    if (orientation != null) {
                        intent.putExtra("orientation", orientation.getValue());
                    }
                    intent.putExtra("hide_progress", config.hideProgressBar);
                }
                client.activity.startActivity(intent);
            }
        }
    }

    /**
     * Reports "FAIL" when no view is registered under this id; otherwise the listener receives
     * whatever value the evaluated script returns.
     */
    public void callJsBridge(String name, JSONObject data, final AllInWebViewJSBridgeCallListener callListener) {
        BaseWebView baseWebView = BaseWebView.findById(webViewId);
        if (baseWebView == null) {
            if (callListener != null) {
                callListener.onResult("FAIL");
            }
            return;
        }
        baseWebView.evaluateJs(name, data,
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if (callListener != null) {
                            callListener.onResult(value);
                        }
                    }
                });
    }

    /**
     * Null for ids never issued or already released.
     */
    public static AllInWebViewHolder getById(int id) {
        return instances.get(id);
    }

    public void pauseWebView() {
        BaseWebView webView = BaseWebView.findById(webViewId);
        if (webView != null) {
            webView.closeWindow();
        }
    }

}
