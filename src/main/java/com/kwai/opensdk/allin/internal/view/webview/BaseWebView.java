/*
 * Hosts a WebView inside a FrameLayout and connects it to a JavaScript bridge, title and progress
 * callbacks, cookie sync and a camera-or-gallery picker for page file inputs. The constructor
 * inflates the subclass layout and registers the view by id in a static map. onAttachedToWindow
 * then runs readExtras, initViews, setupWebView and loadInitialUrl in that order, so the
 * subclass's WebView exists before setupWebView uses it. A file request from the page stores a
 * pending callback and shows a dialog; the callback is answered later through onActivityResult or
 * onRequestPermissionsResult, which the hosting activity must forward. destroy tears the WebView
 * down on the UI thread and, once no instances remain open, may clear cookies.
 */
package com.kwai.opensdk.allin.internal.view.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.kwai.common.permission.PermissionRemindManager;
import com.kwai.opensdk.allin.client.enums.AllInWebViewOrientation;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.manager.AllInWebViewHolder;
import com.kwai.opensdk.allin.internal.provider.FileProvider;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseWebView extends FrameLayout {

    /**
     * Shared across all instances: parseIntent adds one per construction and destroy takes one
     * away. setupWebView asks for cookie sync only while it is at most 1, and destroy clears
     * cookies only once it falls to 0 or below.
     */
    private static int openCount;
    /**
     * Pending callback from the single-Uri openFileChooser path; it is answered and set back to
     * null when a result arrives or the dialog's cancel item is picked.
     */
    private ValueCallback<Uri> filePathCallback;
    /**
     * Pending callback from onShowFileChooser, which expects an array of Uris; passing null tells
     * the page that the choice was cancelled.
     */
    private ValueCallback<Uri[]> filePathCallbacks;
    /**
     * Content Uri of the temp JPEG that the camera writes into. createCameraIntent sets it, and so
     * does createFileChooserIntent before KitKat; a successful camera result delivers it to the
     * callbacks.
     */
    private Uri photoUri;
    /**
     * Last known Configuration orientation constant, refreshed on construction, on configuration
     * change and in setWebViewOrientation.
     */
    protected int orientation;
    /**
     * Read from the game_webview_id extra. With 0 the view is not added to webViews, but the id is
     * still used for AllInWebViewHolder lookups.
     */
    protected int webViewId;

    protected String url;
    protected Activity activity;
    protected WebViewJsBridgeProxyManager jsBridgeManager;
    protected Intent intent;
    /**
     * Maps each webViewId to its live instance for findById; parseIntent adds entries and destroy
     * removes them.
     */
    private static Map<Integer, BaseWebView> webViews = new HashMap<>();
    protected boolean showLoadingView = true;
    /**
     * Makes repeated destroy calls return early, so openCount is decremented at most once per
     * instance.
     */
    private boolean destroyed;

    /**
     * parseIntent runs inside this constructor, before any subclass field initialisers, so the
     * layout is inflated and the id registered before the view is attached.
     */
    public BaseWebView(Activity activity, Intent intent) {
        super(activity);
        this.activity = activity;
        this.intent = intent;
        parseIntent(intent);
    }

    /**
     * Builds an ACTION_IMAGE_CAPTURE intent that writes to a new temp JPEG under the app's
     * external Pictures directory, exposed through FileProvider. If no camera app resolves or the
     * file cannot be created, the intent is returned without EXTRA_OUTPUT and photoUri keeps its
     * previous value.
     */
    private Intent createCameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {

            File photoFile = null;
            try {
                String timeStamp = new SimpleDateFormat(
                        "yyyyMMdd_HHmmss").format(new Date());
                // createTempFile adds a random part after this prefix, so two captures in the same
                // second still get distinct files.
                String imageFileName = "JPEG_" + timeStamp + "_";
                File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                photoFile = File.createTempFile(imageFileName, ".jpg",
                        dir);
                photoFile.createNewFile();
            } catch (IOException e) {
                Flog.e("BaseWebView", Log.getStackTraceString(e));
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                photoUri = FileProvider.getUriForFile(getContext(),
                        activity.getPackageName() + ".allin.fileprovider", photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        photoUri);
                // These flags let the receiving camera app write the image into the content Uri.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Only on KitKat, every activity that can handle the capture intent is also
                // granted read and write on photoUri explicitly, in addition to the intent flags.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    List<ResolveInfo> resInfoList = getContext().getPackageManager()
                            .queryIntentActivities(intent,
                                    PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        getContext().grantUriPermission(packageName, photoUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }
            }
        }
        return intent;
    }

    /**
     * Request code 100202 is how onActivityResult recognises the camera result.
     */
    private void openCamera() {
        Intent intent = createCameraIntent();
        activity.startActivityForResult(Intent.createChooser(intent, "选择文件"),
                100202);
    }

    /**
     * Item 0 takes a photo, 1 opens the gallery picker and 2 cancels. setCancelable(false) keeps
     * back or an outside tap from dismissing the dialog without one of these choices.
     */
    private void showChooserDialog() {
        final CharSequence[] items = {"拍照", "相册", "取消"};
        AlertDialog alertDialog =
                new AlertDialog.Builder(getContext())
                        .setTitle("选择文件").setCancelable(false)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    // If camera permission is already granted, the camera opens at
                                    // once.
                                    if (PermissionUtil
                                            .checkPermission(Manifest.permission.CAMERA)) {
                                        openCamera();
                                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // Request code 17 is checked in
                                        // onRequestPermissionsResult, which opens the camera once
                                        // the permission is granted.
                                        activity.requestPermissions
                                                (new String[]{
                                                        Manifest.permission.CAMERA}, 17);
                                        // A permission hint dialog is shown together with the
                                        // system request.
                                        PermissionRemindManager.getInstance()
                                                .showPermissionHintDialog(activity,
                                                        new String[]{Manifest.permission.CAMERA});
                                    }
                                } else if (which == 1) {
                                    // The gallery result comes back under request code 100201.
                                    activity.startActivityForResult(
                                            Intent.createChooser(
                                                    createFileChooserIntent(),
                                                    "选择文件"),
                                            100201);
                                } else if (which == 2) {
                                    if (filePathCallbacks != null) {
                                        //取消恢复filePathCallback，使得重新打开相册
                                        filePathCallbacks.onReceiveValue(null);
                                        filePathCallbacks = null;
                                    }
                                    if (filePathCallback != null) {
                                        filePathCallback.onReceiveValue(null);
                                        filePathCallback = null;
                                    }
                                }
                            }
                        })
                        .create();
        alertDialog.show();
    }

    /**
     * Configures the subclass's WebView. getWebView must already return non-null, which
     * onAttachedToWindow ensures by calling initViews first. JavaScript is enabled, caching is off
     * and the cache is cleared, so each load goes to the network.
     */
    protected void setupWebView() {
        // 设置Web视图
        getWebView().setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        getWebView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        getWebView().getSettings().setJavaScriptEnabled(true);
        getWebView().getSettings().setPluginState(WebSettings.PluginState.ON);
        getWebView().getSettings().setSupportZoom(true);
        getWebView().getSettings().setBuiltInZoomControls(false);
        getWebView().getSettings().setUseWideViewPort(true);
        getWebView().getSettings().setLoadWithOverviewMode(true);
        getWebView().getSettings().setDefaultTextEncodingName("UTF-8");// 设置编码格式
        getWebView().getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        getWebView().getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getWebView().clearCache(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets HTTPS pages load some HTTP subresources on Lollipop and
            // later, where mixed content would otherwise be blocked.
            getWebView().getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Remote debugging of page content is switched on only when Constant.isUserTest is set.
        if (Constant.isUserTest && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }


        // 设置web视图客户端
        getWebView().setWebViewClient(
                new BridgeWebViewClient(activity, jsBridgeManager, getTitleBarListener(), this,
                        url));
        // 设置Chrome客户端
        getWebView().setWebChromeClient(new WebChromeClient() {
            // A window.close() from the page ends up in the subclass's closeWindow.
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                closeWindow();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // Values below 100 show progress unless showLoadingView is false. Reaching 100, or
                // any value while it is false, hides the bar. For example, 40 with showLoadingView
                // true calls updateProgress(40).
                if (newProgress != 100 && showLoadingView) {
                    updateProgress(newProgress);
                } else {
                    hideProgress();
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Null or empty titles are ignored, leaving the current title in place.
                if (!TextUtils.isEmpty(title)) {
                    setTitle(title);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                filePathCallbacks = filePathCallback;
                showChooserDialog();
                // Returning true means this class takes on answering filePathCallback. It is
                // answered in onActivityResult, onRequestPermissionsResult or the dialog's cancel
                // item.
                return true;
            }


            // No @Override here: older WebView versions look up this method by name for file
            // inputs, so its public signature must stay exactly as written.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                filePathCallback = uploadMsg;
                showChooserDialog();
            }

        });
        // The flag is true only for subclasses that sync cookies and only while at most one
        // instance is open.
        jsBridgeManager
                .syncCookie(url, shouldSyncCookie() && openCount <= 1);
        jsBridgeManager
                .addJavaInterface(activity, url, getWebView(), webViewId);
    }

    public void handleBackPress() {
        jsBridgeManager.onBackPress(getWebView(), activity);
    }

    /**
     * The teardown is posted to the UI thread, so it may run after this method returns.
     */
    public void destroy() {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                openCount--;
                destroyed = true;
                try {
                    final WebView webView = getWebView();
                    // The WebView is removed from its parent before destroy, since WebView.destroy
                    // expects a detached view.
                    if (webView.getParent() != null) {
                        ((ViewGroup) webView.getParent()).removeView(webView);
                    }
                    webView.clearHistory();
                    webView.clearCache(true);
                    webView.loadUrl("about:blank");
                    webView.freeMemory();
                    // 每个实例有自己的WebView，关闭时即销毁
                    webView.destroy();
                } catch (IllegalArgumentException ignored) {
                }
                // Unregisters the id so findById no longer returns this view, then releases the
                // bridge state for the url and any holder for the id.
                webViews.remove(webViewId);
                jsBridgeManager.onDestory(url);
                if (AllInWebViewHolder.getById(webViewId) != null) {
                    AllInWebViewHolder.getById(webViewId).release();
                }

                if (shouldSyncCookie()) {
                    // Cookies are wiped only after the last instance has closed, and only for
                    // subclasses that sync cookies.
                    if (openCount <= 0) {
                        CookieSyncManager.createInstance(GlobalData.getContext());
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.setAcceptCookie(true);
                        // For a url containing realName/identification, the early return skips
                        // both cookie removals.
                        if (url.contains("realName/identification")) {
                            return;
                        }
                        cookieManager.removeSessionCookie();
                        cookieManager.removeAllCookie();
                    }
                }

            }
        });

    }

    public abstract void closeWindow();

    /**
     * Forwards the event to the callback registered in AllInWebViewHolder under webViewId, if both
     * the holder and the callback exist.
     */
    public void onPageLoadFinished() {
        AllInWebViewHolder holder = AllInWebViewHolder.getById(webViewId);
        if (holder != null && holder.getCallback() != null) {
            holder.getCallback().onLoadFinished();
        }
    }

    public void onPageLoadStarted() {
        AllInWebViewHolder holder = AllInWebViewHolder.getById(webViewId);
        if (holder != null && holder.getCallback() != null) {
            holder.getCallback().onLoadStarted();
        }
    }

    /**
     * Setup runs on attach, not in the constructor: extras first, then views, then WebView setup,
     * then the first load. Attaching the same instance again repeats all four steps.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (intent != null) {
            readExtras(intent.getExtras());
        }
        initViews();
        setupWebView();
        loadInitialUrl();
    }

    /**
     * Runs after setupWebView, so the clients and the bridge are already in place.
     */
    protected abstract void loadInitialUrl();

    /**
     * Must look up the WebView and other child views; setupWebView calls methods on getWebView
     * right after this.
     */
    protected abstract void initViews();

    /**
     * Receives the intent extras, which may be null; called before initViews.
     */
    protected abstract void readExtras(Bundle bundle);

    /**
     * Called from the base constructor before subclass field initialisers run, so it can only rely
     * on constants.
     */
    protected abstract String getLayoutName();

    public abstract void setTitle(String title);

    protected abstract void updateProgress(int newProgress);

    protected abstract void hideProgress();

    protected abstract WebViewJsBridgeProxyManager.TitleBarListener getTitleBarListener();

    /**
     * May return null before initViews; evaluateJs and loadUrl check for that.
     */
    public abstract WebView getWebView();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (activity.getResources() != null && activity.getResources().getConfiguration() != null) {
            // Keeps orientation in step with the activity after a rotation.
            orientation = activity.getResources().getConfiguration().orientation;
        }
    }

    public void setToolbarVisible(boolean visible) {

    }

    public void onVisibilityChanged(boolean isVisible) {

    }

    /**
     * Applies from the next progress event; false makes every progress update hide the bar.
     */
    public void setCanShowLoadingView(boolean show) {
        showLoadingView = show;
    }

    /**
     * Requests a rotation only when the current orientation differs from the target, and sets the
     * field to the target at once, without waiting for the configuration change. For example,
     * Landscape while in portrait requests SCREEN_ORIENTATION_LANDSCAPE; Landscape while already
     * in landscape requests nothing.
     */
    public void setWebViewOrientation(AllInWebViewOrientation orientation) {
        if (activity.getResources() != null && activity.getResources().getConfiguration() != null) {
            this.orientation = activity.getResources().getConfiguration().orientation;
            switch (orientation) {
                case Landscape: {
                    if (activity.getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_PORTRAIT) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        this.orientation = Configuration.ORIENTATION_LANDSCAPE;
                    }
                }
                break;

                case Portrait: {
                    if (activity.getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        this.orientation = Configuration.ORIENTATION_PORTRAIT;
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * From KitKat it asks for any content but limits it to images and videos through
     * EXTRA_MIME_TYPES. Before KitKat it uses ACTION_PICK with a combined type string and also
     * creates a temp JPEG. The content Uri of that file is stored in photoUri by the assignment
     * inside putExtra and passed as EXTRA_OUTPUT.
     */
    private Intent createFileChooserIntent() {
        File image = null;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        } else {
            intent = new Intent(Intent.ACTION_PICK, null);
            try {
                String timeStamp = new SimpleDateFormat(
                        "yyyyMMdd_HHmmss").format(new Date());
                String imageFileName = "JPEG_" + timeStamp + "_";
                File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                image = File.createTempFile(imageFileName, ".jpg", dir);
                image.createNewFile();
            } catch (IOException e) {
                Log.e("BaseWebView", Log.getStackTraceString(e));
            }
            // Continue only if the File was successfully created
            if (image != null) {
                intent.setType("image/*,video/*");
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        photoUri = FileProvider.getUriForFile(getContext(),
                                activity.getPackageName() + ".allin.fileprovider", image));
            }
        }
        return intent;
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    public boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    public boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    public boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Counts this instance in openCount even when the intent is null, then reads the id and url
     * and inflates the subclass layout into this FrameLayout. Without extras, webViewId stays 0
     * and url stays null.
     */
    private void parseIntent(Intent intent) {
        openCount++;

        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            webViewId = extras.getInt("game_webview_id", 0);
            url = extras.getString("webview_url");
            if (webViewId != 0) {
                webViews.put(webViewId, this);
            }
        }

        // Each instance gets its own bridge manager, used by setupWebView, destroy and the result
        // forwarding.
        jsBridgeManager = new WebViewJsBridgeProxyManager();
        LayoutInflater.from(activity)
                .inflate(ResUtil.getLayout(activity, getLayoutName()), this);
        if (activity.getResources() != null && activity.getResources().getConfiguration() != null) {
            this.orientation = activity.getResources().getConfiguration().orientation;
        }
    }

    /**
     * Decides both whether cookies are synced during setup and whether they are cleared in
     * destroy.
     */
    public abstract boolean shouldSyncCookie();

    /**
     * The hosting activity must call this. Code 100202 is the camera and 100201 the gallery; any
     * other code goes to the bridge manager.
     */
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == 100202) {
            if (filePathCallback != null || filePathCallbacks != null) {
                // On success both callbacks receive photoUri rather than data.getData(), because
                // the camera wrote its image to the EXTRA_OUTPUT file.
                if (resultCode == Activity.RESULT_OK) {
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(photoUri);
                        filePathCallback = null;
                    }
                    if (filePathCallbacks != null) {
                        filePathCallbacks.onReceiveValue(new Uri[]{photoUri});
                        filePathCallbacks = null;
                    }
                    photoUri = null;
                } else {
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(null);
                        filePathCallback = null;
                    }
                    if (filePathCallbacks != null) {
                        filePathCallbacks.onReceiveValue(null);
                        filePathCallbacks = null;
                    }
                }
            }
        } else if (requestCode == 100201) {
            // A cancel answers only one callback, checking the array form first, and then returns.
            if (resultCode == Activity.RESULT_CANCELED) {
                if (filePathCallbacks != null) {
                    filePathCallbacks.onReceiveValue(null);
                    filePathCallbacks = null;
                    return;
                } else if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                    return;
                }
            }
            // With no data intent, the method returns without changing the callbacks.
            if (null == data) {
                return;
            }
            Uri uri = null;
            if (data != null
                    && resultCode == Activity.RESULT_OK) {
                uri = data.getData();
            }
            // Lollipop and later answer the array callback. KitKat turns a document Uri into a
            // file Uri when a path can be resolved. Older versions pass the Uri through unchanged.
            // If resultCode is not RESULT_OK, uri stays null and null is delivered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (filePathCallbacks != null) {
                    filePathCallbacks.onReceiveValue(new Uri[]{uri});
                    filePathCallbacks = null;
                }
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                if (filePathCallback != null) {
                    String path = getPathFromUri(data.getData());
                    // 解析不出路径时保留原uri
                    if (path != null) {
                        uri = Uri.fromFile(new File(path));
                    }
                    filePathCallback.onReceiveValue(uri);
                    filePathCallback = null;
                }
            } else {
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(uri);
                    filePathCallback = null;
                }
            }
        } else {
            jsBridgeManager.onActivityResult(getWebView(), activity, requestCode, resultCode, data);
        }
    }

    /**
     * Code 17 is the camera request made from the chooser dialog. Every result is also passed to
     * the bridge manager and, while the activity is not finishing, to PermissionRemindManager.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (requestCode == 17) {
            // A denial answers any pending chooser with null, and a grant opens the camera right
            // away.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                if (filePathCallbacks != null) {
                    filePathCallbacks.onReceiveValue(null);
                }
            } else {
                openCamera();
            }
        }
        jsBridgeManager.onRequestPermissionsResult(getWebView(), activity, requestCode, permissions,
                grantResults);
        if (activity != null && !activity.isFinishing()) {
            PermissionRemindManager.getInstance()
                    .onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }

    /**
     * Returns null when no instance is registered under the id, which includes id 0 and destroyed
     * views.
     */
    public static BaseWebView findById(int webViewId) {
        return webViews.get(webViewId);
    }

    /**
     * Calls a global JS function with the JSON object as its only argument. For example,
     * functionName notify with data {"a":1} becomes javascript:notify({"a":1}). The WebView is
     * checked before posting and again on the UI thread, and FAIL is reported in either case.
     */
    public void evaluateJs(final String functionName, final JSONObject data,
            final ValueCallback<String> callback) {
        if (getWebView() == null) {
            if (callback != null) {
                callback.onReceiveValue("FAIL");
            }
            return;
        }
        ThreadUtil.executeUI(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                if (getWebView() == null) {
                    if (callback != null) {
                        callback.onReceiveValue("FAIL");
                    }
                    return;
                }
                // From KitKat, evaluateJavascript passes the script's return value to the
                // callback. loadUrl gives no result, so SUCCESS is reported as soon as the load is
                // issued.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String params = "";
                    if (data != null) {
                        params = data.toString();
                    }

                    getWebView().evaluateJavascript(
                            "javascript:" + functionName + "(" + params + ")", callback);
                } else {
                    getWebView().loadUrl(
                            "javascript:" + functionName + "(" + (data == null ? "" : data.toString()) + ");");
                    if (callback != null) {
                        callback.onReceiveValue("SUCCESS");
                    }
                }
            }
        });
    }

    /**
     * Does nothing while the WebView has not been created.
     */
    public void loadUrl(String url) {
        if (getWebView() != null) {
            getWebView().loadUrl(url);
        }
    }

    /**
     * @param uri The Uri to query.
     */
    @TargetApi(19)
    public String getPathFromUri(final Uri uri) {

        // DocumentProvider
        String result = null;
        // Resolves a path only on KitKat and returns null on every other version. For a
        // primary-volume external storage document, the path is the storage root plus the part
        // after the colon: primary:DCIM/a.jpg becomes <root>/DCIM/a.jpg. Other volumes give null.
        // Download and media documents look up the _data column, content Uris are queried
        // directly, and file Uris return their own path.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            if (DocumentsContract.isDocumentUri(getContext(), uri)) {
                Uri contentUri = null;
                if (isExternalStorageDocument(uri)) {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    final String[] split = docId.split(":");
                    final String type = split[0];

                    if ("primary".equalsIgnoreCase(type)) {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                } else if (isDownloadsDocument(uri)) {
                    final String id = DocumentsContract.getDocumentId(uri);
                    contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    result = queryDataColumn(getContext(), contentUri, null, null);
                } else if (isMediaDocument(uri)) {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    final String[] split = docId.split(":");
                    final String type = split[0];

                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }

                    // The row is chosen by the id after the colon; for example image:42 queries
                    // Images with _id = 42.
                    final String selection = "_id=?";
                    final String[] selectionArgs = new String[]{split[1]};
                    result = queryDataColumn(getContext(), contentUri, selection, selectionArgs);
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                result = queryDataColumn(getContext(), uri, null, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                result = uri.getPath();
            }
        }

        return result;
    }

    /**
     * Returns the _data column of the first matching row, or null when the query gives no cursor
     * or no rows. The cursor is closed on every path, and a Uri without that column throws from
     * getColumnIndexOrThrow.
     */
    public String queryDataColumn(Context context, Uri uri, String selection,
            String[] selectionArgs) {
        Cursor cursor = null;
        final String column = MediaStore.Images.Media.DATA;
        final String[] projection = {column};
        try {
            cursor = context.getContentResolver()
                    .query(uri, projection, selection, selectionArgs, null);
            if (cursor == null) {
                return null;
            } else if (!cursor.moveToFirst()) {
                return null;
            }

            final int column_index = cursor.getColumnIndexOrThrow(column);
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
