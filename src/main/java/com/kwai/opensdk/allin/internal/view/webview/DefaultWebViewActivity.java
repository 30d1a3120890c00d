/*
 * A BaseWebView screen with a title bar, back button, progress bar and an optional right-hand
 * button with a red dot. readExtras supplies the title, title-bar visibility, load method and POST
 * body. initViews binds the views by resource name and applies those values, so they take effect
 * only if readExtras ran first. loadInitialUrl then loads url with GET or POST, and
 * titleBarListener lets the JS bridge change the right-hand button.
 */
package com.kwai.opensdk.allin.internal.view.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

public class DefaultWebViewActivity extends BaseWebView {

  private WebView wv;
  private ImageView back;
  private TextView title_tv;
  private RelativeLayout titleLayout;
  private ProgressBar progressBar;
  private TextView right_tv;
  private ImageView red_dot_iv;
  /**
   * 0 loads with GET and 1 with POST; any other value loads nothing.
   */
  private int loadMethod = 0;
  private String postData = "";
  private String title;
  /**
   * Defaults to true when extras exist but lack the key, and stays false when no extras were
   * given.
   */
  private boolean doNeedShowTitleBar;

  @Override
  protected void hideProgress() {
    progressBar.setVisibility(View.GONE);
  }

  @Override
  protected WebViewJsBridgeProxyManager.TitleBarListener getTitleBarListener() {
    return titleBarListener;
  }

  @Override
  public WebView getWebView() {
    return wv;
  }

  public DefaultWebViewActivity(Activity activity, Intent intent) {
    super(activity, intent);
  }

  /**
   * Handed to the JS bridge so a page can set the right button's text and click action and toggle
   * its red dot.
   */
  private WebViewJsBridgeProxyManager.TitleBarListener titleBarListener = new WebViewJsBridgeProxyManager.TitleBarListener() {
    @Override
    public void setRightBtnText(String text, View.OnClickListener onClickListener) {
      // Empty text hides the button, drops its listener and also hides the red dot.
      if (TextUtils.isEmpty(text)) {
        right_tv.setVisibility(View.GONE);
        right_tv.setOnClickListener(null);
        red_dot_iv.setVisibility(View.GONE);
      } else {
        right_tv.setVisibility(View.VISIBLE);
        right_tv.setText(text);
        right_tv.setOnClickListener(onClickListener);
      }
    }

    @Override
    public void setRightRedDotVisible(boolean visible) {
      if (visible) {
        red_dot_iv.setVisibility(View.VISIBLE);
      } else {
        red_dot_iv.setVisibility(View.GONE);
      }
    }
  };

  @Override protected void initViews() {
    wv = findViewById(ResUtil.getId(activity, "webview"));
    back = findViewById(ResUtil.getId(activity, "back_iv"));
    title_tv = findViewById(ResUtil.getId(activity, "title_tv"));
    titleLayout = findViewById(ResUtil.getId(activity, "title_bar"));
    progressBar = findViewById(ResUtil.getId(activity, "progressBar"));
    right_tv = findViewById(ResUtil.getId(activity, "right_tv"));
    red_dot_iv = findViewById(ResUtil.getId(activity, "red_dot_iv"));
    // Shown from the start; hideProgress hides it later.
    progressBar.setVisibility(View.VISIBLE);
    if (!TextUtils.isEmpty(title)) {
      title_tv.setText(title);
    }
    if (doNeedShowTitleBar) {
      titleLayout.setVisibility(View.VISIBLE);
    } else {
      titleLayout.setVisibility(View.GONE);
    }
    back.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The back icon goes through handleBackPress rather than finishing the activity directly.
        handleBackPress();
      }
    });
  }

  @Override
  protected void loadInitialUrl() {
    // 0: GET, 1: POST
    if (loadMethod == 0) {
      wv.loadUrl(url);
    } else if (loadMethod == 1) {
      try {
        // getBytes with a charset name declares UnsupportedEncodingException; it and any other
        // failure here are only logged, and nothing is loaded.
        wv.postUrl(url, postData.getBytes("utf-8"));
      } catch (Exception e) {
        Log.e("AllInDefaultWebView", e.toString());
      }
    }
  }

  @Override
  protected String getLayoutName() {
    return "allin_default_webview";
  }

  @Override
  public void closeWindow() {
    activity.finish();
  }

  @Override
  public boolean shouldSyncCookie() {
    return true;
  }

  @Override
  public void setTitle(String titleString) {
    // Page titles apply only once the views are bound and while the title bar is visible, so a
    // hidden bar keeps its text.
    if (title_tv != null && titleLayout != null && titleLayout.getVisibility() == View.VISIBLE) {
      title_tv.setText(titleString);
    }
  }

  @Override protected void readExtras(Bundle extras) {
    if (extras != null) {
      title = extras.getString("extra_title");
      doNeedShowTitleBar = extras.getBoolean("extra_need_show_title", true);
      loadMethod = extras.getInt("extra_load_url_method");
      postData = extras.getString("extra_post_param");
    }
  }

  @Override
  protected void updateProgress(int progress) {
    // Each update also re-shows the bar, so it reappears after hideProgress when a new load
    // reports progress.
    progressBar.setProgress(progress);
    progressBar.setVisibility(View.VISIBLE);
  }
}
