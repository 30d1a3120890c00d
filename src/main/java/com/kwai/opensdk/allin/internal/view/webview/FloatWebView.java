/*
 * A BaseWebView that floats over an activity's content. It inflates the float layout and shows a
 * progress bar unless the hide_progress extra is set. It closes by removing itself from the
 * activity's content frame. Titles and title-bar actions are ignored, and cookies are never synced
 * or cleared.
 */
package com.kwai.opensdk.allin.internal.view.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

public class FloatWebView extends BaseWebView {

    /**
     * Assigned in initViews; it stays null until the view is attached.
     */
    WebView webView;
    ProgressBar progressBar;
    /**
     * From the hide_progress extra; when true, updateProgress does nothing, though hideProgress
     * still hides the bar.
     */
    boolean hideProgressBar;

    public FloatWebView(Activity activity, Intent intent) {
        super(activity, intent);
    }

    @Override
    public boolean shouldSyncCookie() {
        return false;
    }

    @Override
    protected String getLayoutName() {
        return "allin_game_float_webview";
    }

    @Override
    protected void readExtras(Bundle bundle) {
        if (bundle != null) {
            hideProgressBar = bundle.getBoolean("hide_progress");
        }
    }

    @Override
    protected void updateProgress(int newProgress) {
        if (!hideProgressBar) {
            progressBar.setProgress(newProgress);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void closeWindow() {
        // Removes this view from the android.R.id.content frame; if the view was added somewhere
        // else, removeView leaves it in place.
        View view = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        FrameLayout contentFrameLayout = (FrameLayout) view;
        contentFrameLayout.removeView(this);
    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    protected WebViewJsBridgeProxyManager.TitleBarListener getTitleBarListener() {
        return new WebViewJsBridgeProxyManager.TitleBarListener() {
            @Override
            public void setRightRedDotVisible(boolean isVisible) {

            }

            @Override
            public void setRightBtnText(String text, View.OnClickListener onClickListener) {

            }

        };

    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    protected void initViews() {
        webView = findViewById(ResUtil.getId(activity, "webview"));
        progressBar = findViewById(ResUtil.getId(activity, "progressBar"));

    }

    @Override
    protected void loadInitialUrl() {
        // The bridge gets the url first, and the WebView loads it directly only when
        // iFrameJSParser returns false.
        if (!jsBridgeManager
                .iFrameJSParser(getWebView(), getTitleBarListener(), activity, url, url)) {
            webView.loadUrl(url);
        }
    }
}
