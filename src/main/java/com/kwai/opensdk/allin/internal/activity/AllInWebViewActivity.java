/*
 * Full-screen activity that hosts one web view page chosen from the launching intent. It forwards
 * its activity callbacks (results, back key, configuration, permissions, keyboard visibility and
 * destroy) to that view. rootView is created only in onCreate, so every other callback relies on
 * onCreate having run first.
 */
package com.kwai.opensdk.allin.internal.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.kwai.opensdk.allin.internal.utils.AndroidBug5497Workaround;
import com.kwai.opensdk.allin.internal.view.webview.AllInGameWebView;
import com.kwai.opensdk.allin.internal.view.webview.BaseWebView;
import com.kwai.opensdk.allin.internal.view.webview.DefaultWebViewActivity;

/**
 * WebView 通用承载Activity
 */
public class AllInWebViewActivity extends Activity {

    private static final String TAG = "AllInWebViewActivity";

    private BaseWebView rootView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        rootView.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the activity closes only if the web view's own back handling
        // closes it.
        rootView.handleBackPress();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        rootView.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A missing intent, missing extras or an absent key all leave the id at 0.
        int mWebViewId = 0;
        if (getIntent() != null && getIntent().getExtras() != null) {
            mWebViewId = getIntent().getExtras().getInt("game_webview_id");
        }

        // Id 0 selects the default web page; any other value, for example 5, selects the game web
        // view.
        if (mWebViewId == 0) {
            rootView = new DefaultWebViewActivity(this, getIntent());
        } else {
            rootView = new AllInGameWebView(this, getIntent());
        }
        setContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Keyboard visibility changes reported by the helper are forwarded to the web view so it
        // can adjust its layout.
        AndroidBug5497Workaround.assistActivity(this, new AndroidBug5497Workaround.KeyBoardVisibleListener() {
            @Override
            public void onChange(boolean isVisible) {
                rootView.onVisibilityChanged(isVisible);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        rootView.destroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        rootView.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
