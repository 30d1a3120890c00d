package com.kwai.opensdk.pay.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The gateway's cashier web page. When the user leaves it, the order is checked at the gateway
 * and its state reported.
 */
public class GatewayH5PayActivity extends GatewayPayActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_CASHIER_URL));
        setContentView(webView);
    }

    @Override
    protected void queryGateway(boolean mayOpenCashier) {
        // Checked when the cashier page closes.
    }

    @Override
    public void onBackPressed() {
        super.queryGateway(false);
    }
}
