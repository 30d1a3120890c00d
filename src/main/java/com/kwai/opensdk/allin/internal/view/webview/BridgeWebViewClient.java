/*
 * Ties a WebView's page events to its host BaseWebView and the JS bridge proxy. Page start and
 * finish update the host's loading state and title, and page finish lets the proxy act on the
 * loaded page. Each URL load is first offered to proxyManager.iFrameJSParser; a consumed URL stops
 * the navigation and the loading view. On SSL errors the user is asked whether to continue, and
 * the one host they accepted is remembered so that its later errors proceed without asking.
 */
package com.kwai.opensdk.allin.internal.view.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

public class BridgeWebViewClient extends WebViewClient {

  private Activity activity;
  private WebViewJsBridgeProxyManager proxyManager;
  private WebViewJsBridgeProxyManager.TitleBarListener titleBarListener;
  private String pageUrl;
  private BaseWebView host;
  /**
   * Set only by the dialog buttons; with sslTrustedHost it holds the single host the user last
   * accepted, so accepting a new host replaces the old one.
   */
  private boolean sslTrusted;
  private String sslTrustedHost;
  /**
   * Host of the SSL error being handled, captured before showSslErrorDialog reads it.
   */
  private String sslErrorHost;

  public BridgeWebViewClient(Activity activity,
      WebViewJsBridgeProxyManager proxyManager,
      WebViewJsBridgeProxyManager.TitleBarListener titleBarListener,
      BaseWebView host, String pageUrl) {
    this.activity = activity;
    this.proxyManager = proxyManager;
    this.titleBarListener = titleBarListener;
    this.host = host;
    this.pageUrl = pageUrl;
  }

  @Override public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    // The title is applied before the proxy and host are told the load finished.
    String title = view.getTitle();
    if (!TextUtils.isEmpty(title) && host != null) {
      host.setTitle(title);
    }
    proxyManager.onPageLoaded(view, titleBarListener);
    if (host != null) {
      host.onPageLoadFinished();
    }
  }

  @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
    super.onPageStarted(view, url, favicon);
    if (host != null) {
      host.onPageLoadStarted();
    }
  }

  @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    try {
      String errorUrl = error == null ? null : error.getUrl();
      // A null error or URL leaves the host null, which never matches the trusted host, so the
      // dialog is shown.
      sslErrorHost = errorUrl == null ? null : Uri.parse(errorUrl).getHost();
      showSslErrorDialog(view.getContext(), handler);
    } catch (Exception e) {
      e.printStackTrace();
      // Any failure while preparing the prompt cancels the load instead of leaving the handler
      // waiting.
      handler.cancel();
    }
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    // Handles N and above. The default implementation called at the end forwards to the String
    // overload, whose own version check skips the proxy there, so each URL is parsed once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      if (proxyManager != null && proxyManager.iFrameJSParser(view, titleBarListener, activity, pageUrl, request.getUrl().toString())) {
        if (host != null) {
          host.setCanShowLoadingView(false);
        }
        // Returning true stops the WebView from loading the URL, and the loading view is turned
        // off because no page will load.
        return true;
      } else {
        if (host != null) {
          host.setCanShowLoadingView(true);
        }
      }
    }
    return super.shouldOverrideUrlLoading(view, request);
  }

  // 证书错误时询问用户是否继续，用户选择继续后同一主机不再询问
  private void showSslErrorDialog(Context context, final SslErrorHandler handler) {
    // Copied to a final local so the buttons trust the host this dialog was shown for, even if
    // another error changes sslErrorHost meanwhile.
    final String errorHost = sslErrorHost;
    if (sslTrusted && errorHost != null && errorHost.equals(sslTrustedHost)) {
      handler.proceed();
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(ResUtil.getString(context, "kwai_opensdk_ssl_error_tip_tile"));
      builder.setMessage(ResUtil.getString(context, "kwai_opensdk_ssl_error_tip_content"));
      builder.setPositiveButton(ResUtil.getString(context, "kwai_opensdk_ssl_error_positive_text"),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              sslTrusted = true;
              sslTrustedHost = errorHost;
              handler.proceed();
            }
          });
      builder.setNegativeButton(ResUtil.getString(context, "kwai_opensdk_ssl_error_negative_text"),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Declining clears trust entirely, so the next error from any host asks again.
              sslTrusted = false;
              sslTrustedHost = null;
              handler.cancel();
            }
          });
      builder.show();
    }
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // Handles versions before N; on later versions the WebResourceRequest overload has already
    // consulted the proxy.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      if (proxyManager != null && proxyManager.iFrameJSParser(view, titleBarListener, activity, pageUrl, url)) {
        if (host != null) {
          host.setCanShowLoadingView(false);
        }
        return true;
      } else {
        if (host != null) {
          host.setCanShowLoadingView(true);
        }
      }
    }
    return super.shouldOverrideUrlLoading(view, url);
  }
}
