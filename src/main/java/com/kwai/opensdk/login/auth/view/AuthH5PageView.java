/*
 * Shows the authorization page in a full-screen WebView with a close label laid over its top-end
 * corner. The constructor builds the views and calls processIntent, which stores the session
 * cookie for the URL and starts loading. Every navigation goes through handleRedirect; once a URL
 * begins with the SDK redirect URI, the page sets RESULT_OK with either the code or the error and
 * finishes. Back and the close label both end with RESULT_CANCELED. detachedActivity destroys the
 * WebView.
 */
package com.kwai.opensdk.login.auth.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kwai.opensdk.common.UrlBuilder;
import com.kwai.opensdk.login.auth.response.LoginIntentParser;
import com.kwai.opensdk.view.ActivityView;

/**
 * The H5 authorization page, loaded with the passport session cookie (extras extra_url,
 * extra_cookie, extra_request_code). When the page redirects to UrlBuilder's redirect URI, the
 * code (or error) in that URI becomes this page's result.
 */
public class AuthH5PageView extends ActivityView {
    private final FrameLayout rootView;
    private final WebView webView;

    public AuthH5PageView(Activity activity, Intent intent) {
        super(activity, intent);
        rootView = new FrameLayout(activity);
        rootView.setBackgroundColor(Color.WHITE);
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the redirect URI; false lets any
                // other URL load as normal.
                return handleRedirect(url);
            }
        });
        // The WebView is added before the close label, so the label is drawn above it in the
        // FrameLayout.
        rootView.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        TextView close = new TextView(activity);
        close.setText("X");
        close.setTextColor(Color.DKGRAY);
        close.setTextSize(20);
        close.setPadding(30, 20, 30, 20);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        rootView.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP));
        // Called from the constructor so loading starts at once; it relies on webView having been
        // created above.
        processIntent(intent);
    }

    @Override
    public View getView() {
        return rootView;
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    public void processIntent(Intent intent) {
        String url = intent.getStringExtra("extra_url");
        String cookie = intent.getStringExtra("extra_cookie");
        // Without a URL nothing is loaded and the page stays blank until it is closed.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!TextUtils.isEmpty(cookie)) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // The cookie string is split on ';' and each pair is set on its own, since setCookie
            // takes one cookie per call; for example "a=1; b=2" becomes "a=1" and "b=2".
            for (String part : cookie.split(";")) {
                cookieManager.setCookie(url, part.trim());
            }
            // Flushes the stored cookies before loadUrl, so the first request can send them.
            cookieManager.flush();
        }
        webView.loadUrl(url);
    }

    /**
     * A redirect to the SDK's redirect URI ends the page with its code or error.
     */
    private boolean handleRedirect(String url) {
        // A prefix match, so the redirect URI still matches when a query string follows it.
        if (url == null || !url.startsWith(UrlBuilder.getRedirectUri(getActivity()))) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Intent data = new Intent();
        String code = uri.getQueryParameter("code");
        // A non-empty code wins; the error fields are read only when no code came back.
        if (!TextUtils.isEmpty(code)) {
            data.putExtra(LoginIntentParser.KEY_CODE, code);
        } else {
            String error = uri.getQueryParameter("error_code");
            // A missing error_code becomes -1, the same default LoginIntentParser uses.
            data.putExtra(LoginIntentParser.KEY_ERROR_CODE, TextUtils.isEmpty(error) ? -1 : Integer.parseInt(error));
            data.putExtra(LoginIntentParser.KEY_ERROR_MSG, uri.getQueryParameter("error_msg"));
        }
        // RESULT_OK is set for errors too, so the caller has to check LoginIntentParser for a code
        // or an error code.
        setResult(Activity.RESULT_OK, data);
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The close label also ends up here, so closing it is reported as a cancel.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void detachedActivity() {
        super.detachedActivity();
        // The WebView is destroyed after the base detach; it cannot be used after this.
        webView.destroy();
    }
}
