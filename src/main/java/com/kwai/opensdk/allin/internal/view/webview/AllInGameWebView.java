/*
 * Hosts a game web page inside an activity, with a title bar, a progress bar and a bottom toolbar
 * holding back, forward, reload, share and back-to-game buttons. Extras parsed in readExtras
 * decide whether the toolbar and progress bar appear, which share options exist and the starting
 * orientation, and initViews then binds the views and click handlers from those values. Back,
 * forward and reload are disabled when tapped and re-enabled from the WebView's history in
 * onPageLoadFinished. Layout follows device orientation: portrait shows the title bar, while
 * landscape hides it and moves share into the bottom bar.
 */
package com.kwai.opensdk.allin.internal.view.webview;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwai.opensdk.allin.client.enums.AllInWebViewOrientation;
import com.kwai.opensdk.allin.client.enums.AllInWebViewShareOption;
import com.kwai.opensdk.allin.internal.manager.AllInWebViewHolder;
import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

public class AllInGameWebView extends BaseWebView {

    private WebView webView;
    private LinearLayout backArea, forwardArea, reloadArea, shareArea, backGameArea, bottomBar;
    private ImageView shareTitleBarIcon;
    private ProgressBar progressBar;
    private RelativeLayout titleBarArea, toolbarArea;
    private TextView titleText;
    private boolean hideToolbar;
    private boolean hideProgress;
    /**
     * Passed unchanged to ShareDialog.getShareOptions; a null or empty result there means no share
     * buttons are shown.
     */
    private int shareOptions;
    private AllInWebViewOrientation webViewOrientation;
    /**
     * Width the button spacing was last computed for, so a layout pass at an unchanged width skips
     * the recalculation.
     */
    private int lastToolbarWidth;

    public AllInGameWebView(Activity activity, Intent intent) {
        super(activity, intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-applies the portrait or landscape layout of title bar, share button and bottom bar
        // after rotation.
        updateToolbarVisibility();
    }

    @Override
    protected String getLayoutName() {
        return "allin_game_webview";
    }

    @Override
    protected void readExtras(Bundle extra) {
        // With a null bundle every field keeps its default: both flags false, shareOptions 0 and
        // webViewOrientation null. Missing keys give the same false and 0 defaults.
        if (extra != null) {
            hideToolbar = extra.getBoolean("hide_toolbar");
            hideProgress = extra.getBoolean("hide_progress");
            shareOptions = extra.getInt("share_options");
            webViewOrientation = AllInWebViewOrientation.valueInstance(extra.getInt("orientation"));
        }
    }

    @Override
    protected void updateProgress(int newProgress) {
        // Each update also forces the bar visible, so it reappears after hideProgress on a later
        // load; with hide_progress set the bar is never touched here.
        if (!hideProgress) {
            progressBar.setProgress(newProgress);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void initViews() {
        // Views are resolved by resource name through ResUtil rather than by generated R ids.
        titleBarArea = findViewById(ResUtil.getId(activity, "titleBarArea"));
        titleText = findViewById(ResUtil.getId(activity, "title_tv"));
        shareTitleBarIcon = findViewById(ResUtil.getId(activity, "share_title_bar_iv"));

        progressBar = findViewById(ResUtil.getId(activity, "progressBar"));
        webView = findViewById(ResUtil.getId(activity, "webview"));

        backArea = findViewById(ResUtil.getId(activity, "backArea"));
        forwardArea = findViewById(ResUtil.getId(activity, "forwardArea"));
        reloadArea = findViewById(ResUtil.getId(activity, "reloadArea"));
        shareArea = findViewById(ResUtil.getId(activity, "shareArea"));
        backGameArea = findViewById(ResUtil.getId(activity, "backgame"));
        bottomBar = findViewById(ResUtil.getId(activity, "bottomBar"));
        toolbarArea = findViewById(ResUtil.getId(activity, "toolbar_area"));

        // Uses hideProgress, webViewOrientation and hideToolbar, so readExtras must already have
        // run.
        progressBar.setVisibility(hideProgress ? View.GONE : View.VISIBLE);

        setWebViewOrientation(webViewOrientation);

        if (hideToolbar) {
            setToolbarVisible(false);
        }

        backArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    // Disabled on tap to block repeated taps; onPageLoadFinished re-enables it from
                    // the WebView's history.
                    backArea.setEnabled(false);
                    webView.goBack();
                }
            }
        });
        forwardArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as back: disabled on tap and restored by onPageLoadFinished.
                if (webView.canGoForward()) {
                    forwardArea.setEnabled(false);
                    webView.goForward();
                }
            }
        });
        reloadArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until onPageLoadFinished re-enables it.
                reloadArea.setEnabled(false);
                webView.reload();
            }
        });
        backGameArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the activity first, then releases the web view through destroy;
                // handleBackPress uses the same order.
                closeWindow();
                destroy();
            }
        });
        // Share buttons get listeners only when at least one share option resolves; otherwise both
        // the toolbar and title-bar share buttons are hidden.
        if (ShareDialog.getShareOptions(shareOptions) != null && ShareDialog.getShareOptions(shareOptions).size() > 0) {
            shareArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ShareDialog(
                            activity,
                            shareOptions,
                            new ShareOptionListener() {
                                @Override
                                public void onShareOptionSelected(AllInWebViewShareOption item) {
                                    // The callback is looked up by webViewId at click time; if no
                                    // holder is registered for that id, the selection is dropped.
                                    AllInWebViewHolder holder = AllInWebViewHolder.getById(webViewId);
                                    if (holder != null) {
                                        holder.getCallback().onShareOptionClicked(item);
                                    }
                                }
                            }).show();
                }
            });
            shareTitleBarIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ShareDialog(
                            activity,
                            shareOptions,
                            new ShareOptionListener() {
                                @Override
                                public void onShareOptionSelected(AllInWebViewShareOption item) {
                                    AllInWebViewHolder holder = AllInWebViewHolder.getById(webViewId);
                                    if (holder != null) {
                                        holder.getCallback().onShareOptionClicked(item);
                                    }
                                }
                            }).show();
                }
            });
        } else {
            shareArea.setVisibility(View.GONE);
            shareTitleBarIcon.setVisibility(View.GONE);
        }


        // There is no history yet, so both stay disabled until onPageLoadFinished checks canGoBack
        // and canGoForward.
        backArea.setEnabled(false);
        forwardArea.setEnabled(false);

        updateToolbarVisibility();

        // Every layout pass re-runs the spacing check; adjustButtonSpacing's width guard keeps its
        // own setLayoutParams calls from looping.
        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                adjustButtonSpacing();
            }
        });
    }

    private void updateToolbarVisibility() {

        // Does nothing when the toolbar is hidden, so a rotation cannot bring the bars back after
        // setToolbarVisible(false).
        if (!hideToolbar) {
            // Resources and configuration are null-checked; if either is null the portrait branch
            // is taken.
            if (activity.getResources() != null && activity.getResources().getConfiguration() != null &&
                    activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                titleBarArea.setVisibility(View.GONE);
                if (ShareDialog.getShareOptions(shareOptions) != null && ShareDialog.getShareOptions(shareOptions).size() > 0) {
                    shareArea.setVisibility(View.VISIBLE);
                } else {
                    shareArea.setVisibility(View.GONE);
                }
                bottomBar.setVisibility(View.VISIBLE);
            } else {
                titleBarArea.setVisibility(View.VISIBLE);
                shareArea.setVisibility(View.GONE);
                bottomBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void loadInitialUrl() {
        // Reload stays unavailable during the first load, until onPageLoadFinished enables it.
        reloadArea.setEnabled(false);
        // The JS bridge parser gets the first chance to handle the URL; the WebView loads it
        // directly only when the parser returns false.
        if (!jsBridgeManager.iFrameJSParser(getWebView(), getTitleBarListener(), activity, url, url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected WebViewJsBridgeProxyManager.TitleBarListener getTitleBarListener() {
        return new WebViewJsBridgeProxyManager.TitleBarListener() {

            @Override
            public void setRightRedDotVisible(boolean visible) {

            }

            @Override
            public void setRightBtnText(String text, View.OnClickListener listener) {
            }


        };
    }

    @Override
    public boolean shouldSyncCookie() {
        return false;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        super.onVisibilityChanged(isVisible);
        // bottomBar is null until initViews runs, so early calls skip it; when shown, the bar
        // takes the inverse of isVisible, GONE for true and VISIBLE for false.
        if (!hideToolbar && bottomBar != null) {
            bottomBar.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void closeWindow() {
        activity.finish();
    }

    @Override
    public void setTitle(String text) {
        // Both views are null before initViews, so a title set earlier is not applied.
        if (titleText != null && titleBarArea != null) {
            titleText.setText(text);
        }
    }

    @Override
    public void setWebViewOrientation(AllInWebViewOrientation orientation) {
        // Keeps the field current so the latest orientation is the one stored here, then lets the
        // base class apply it.
        webViewOrientation = orientation;
        super.setWebViewOrientation(orientation);
    }

    @Override
    public void handleBackPress() {
        closeWindow();
        destroy();
    }

    // Spreads the toolbar buttons evenly across the toolbar width.
    private void adjustButtonSpacing() {
        // Skips a zero width, since no layout has happened yet, and an unchanged width, which
        // avoids recomputing after the margin changes below trigger another layout.
        if (toolbarArea.getWidth() > 0 && lastToolbarWidth != toolbarArea.getWidth()) {
            lastToolbarWidth = toolbarArea.getWidth();
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    // Free width is split into equal gaps, one before each button after back.
                    // Example: toolbar 1000 with buttons of 100 each and share visible gives (1000
                    // - 400) / 4 = 150; without share (1000 - 300) / 3 = 233 after integer
                    // division.
                    int spacing = (toolbarArea.getWidth() - backArea.getWidth() - forwardArea.getWidth() - reloadArea.getWidth()
                            - (shareArea.getVisibility() == View.VISIBLE ? shareArea.getWidth() : 0)) / (shareArea.getVisibility() == View.VISIBLE ? 4 : 3);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) forwardArea.getLayoutParams();
                    layoutParams.leftMargin = spacing;
                    // Each button is chained RIGHT_OF the previous one so the left margin measures
                    // the gap from its neighbour.
                    layoutParams.addRule(RelativeLayout.RIGHT_OF, backArea.getId());
                    forwardArea.setLayoutParams(layoutParams);
                    layoutParams = (RelativeLayout.LayoutParams) reloadArea.getLayoutParams();
                    layoutParams.leftMargin = spacing;
                    layoutParams.addRule(RelativeLayout.RIGHT_OF, forwardArea.getId());
                    reloadArea.setLayoutParams(layoutParams);
                    // Share is positioned only while it is visible, matching the divisor chosen
                    // above.
                    if (shareArea.getVisibility() == View.VISIBLE) {
                        layoutParams = (RelativeLayout.LayoutParams) shareArea.getLayoutParams();
                        layoutParams.leftMargin = spacing;
                        layoutParams.addRule(RelativeLayout.RIGHT_OF, reloadArea.getId());
                        shareArea.setLayoutParams(layoutParams);
                    }
                }
            });
        }
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void setToolbarVisible(final boolean visible) {
        // The flag is the inverse of the argument. Visible true shows the bars and clears
        // hideToolbar. False hides them and sets hideToolbar, which then keeps
        // updateToolbarVisibility and onVisibilityChanged from showing the bars again.
        hideToolbar = !visible;
        // Posted to the UI thread, so callers may invoke this from any thread; hideToolbar changes
        // at once, before the views do.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                // The title bar is only ever shown in portrait; in landscape it stays hidden even
                // when visible is true.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    titleBarArea.setVisibility(visible ? View.VISIBLE : View.GONE);
                } else {
                    titleBarArea.setVisibility(View.GONE);
                }
                // The bottom bar follows visible in either orientation.
                bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onPageLoadFinished() {
        super.onPageLoadFinished();
        // Reload is enabled after every finished load, including the first one started in
        // loadInitialUrl.
        reloadArea.setEnabled(true);
        // Back and forward mirror the WebView's history after each load, undoing the disabling
        // done on tap and in initViews.
        if (webView.canGoBack()) {
            backArea.setEnabled(true);
        } else {
            backArea.setEnabled(false);
        }
        if (webView.canGoForward()) {
            forwardArea.setEnabled(true);
        } else {
            forwardArea.setEnabled(false);
        }
    }
}
