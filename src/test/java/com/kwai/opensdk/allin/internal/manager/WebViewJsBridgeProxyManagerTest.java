package com.kwai.opensdk.allin.internal.manager;

import static com.kwai.opensdk.allin.internal.view.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.kwai.opensdk.KwaiDevice;
import com.kwai.opensdk.allin.client.AllInFeedBackClient;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.activity.AllInWebViewActivity;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.view.jsbridge.handler.NativeJsBridge;
import com.my.sytem.MainActivity;
import com.my.sytem.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import standin.CoreEndpoints;
import standin.StandInServer;

/** The feedback page the SDK opens for a logged-in user, calling native code through the bridges. */
@RunWith(RobolectricTestRunner.class)
public class WebViewJsBridgeProxyManagerTest {

    @BeforeClass
    public static void start() {
        StandInServer.startForTests();
    }

    /** The game started, a guest logged in through the SDK and opened the feedback page. */
    private static Activity openFeedbackPage() throws Exception {
        MainActivity main = KwaiDevice.startApp().get();
        KwaiDevice.guest(new KwaiDevice.User());
        // The web activity is not running yet; open builds it from the intent this call recorded.
        assertTrue(AllInFeedBackClient.openUserFeedback(main));
        return open(main);
    }

    /** The web activity the code started from the activity. */
    private static Intent started(Activity from) {
        // Drains the started-activity queue in order and returns the first intent for
        // AllInWebViewActivity; intents passed over are consumed and lost to later calls.
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && AllInWebViewActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("no web activity started");
    }

    private static Activity open(Activity from) {
        return Robolectric.buildActivity(AllInWebViewActivity.class, started(from)).setup().get();
    }

    /** The page navigating to the url; true when the SDK took it instead of loading it. */
    private static boolean navigate(WebView webView, String url) {
        final Uri uri = Uri.parse(url);
        // Only the url comes from the argument; the rest of the request is a fixed GET in a
        // subframe with no redirect, gesture or headers.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    /** A bridge call from the page; answers the javascript the bridge evaluated back. */
    private static String call(final WebView webView, String bridgeUrl, final String expect) throws Exception {
        assertTrue(navigate(webView, bridgeUrl));
        // A null expect means no answer is awaited: one main-looper idle runs the posted work and
        // null is returned.
        if (expect == null) {
            ShadowLooper.idleMainLooper();
            return null;
        }
        // Otherwise polls until the last evaluated javascript contains expect and returns the
        // whole script; Screen.waitFor fails the test after 10 s.
        return waitFor(expect, () -> {
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            return js != null && js.contains(expect) ? js : null;
        });
    }

    @Test
    public void feedbackPageForTheLoggedInUserAnswersItsBridgeCalls() throws Exception {
        Activity page = openFeedbackPage();
        WebView webView = page.findViewById(R.id.webview);
        assertEquals(Constant.getUserFeedBackUrl(), shadowOf(webView).getLastLoadedUrl());
        // An ordinary https link is left for the WebView to load, so navigate returns false.
        assertFalse(navigate(webView, "https://example.com/faq"));

        // The callback parameter names the javascript function called with the answer; with
        // Robolectric's default network the type is 3, while the second test gets 2 on mobile data
        // and 1 with none.
        assertEquals("javascript:net({\"type\":3})", call(webView, "kwaigame://checkNetworkType?callback=net", "net("));
        call(webView, "kwaigame://getGameUid?callback=uid", "uid({\"uid\":\"" + AllInSDKClient.getGameId() + "\"})");
        call(webView, "kwaigame://getDefaultHeaders?callback=h", "\"device-id\"");
        // The expected result is derived from the same flag, so the check holds whether feedback
        // is enabled or not.
        call(webView, "kwaigame://checkShowFeedback?callback=fb", "fb({\"result\":" + (AllInFeedBackClient.isFeedBackEnable() ? 1 : 0) + "})");
        // hasNew=1 evaluates no javascript; its effect is the red dot view becoming visible.
        call(webView, "kwaigame://setTopRightBtnStyle?hasNew=1", null);
        assertEquals(View.VISIBLE, page.findViewById(R.id.red_dot_iv).getVisibility());

        // actionParams is the URL-encoded JSON {"kind":"bug"}; the reported action name must then
        // appear in the zipped log that feedbackLog uploads.
        call(webView, "kwaigame://reportAction?actionName=feedback_submit&actionParams=%7B%22kind%22%3A%22bug%22%7D", null);
        String uploaded = call(webView, "kwaigame://feedbackLog?callback=log", "log({\"result\":1");
        // Pulls the fileUrl value out of the answer and unescapes \/, so a reply holding
        // "fileUrl":"\/f\/a.zip" yields /f/a.zip, the key CoreEndpoints.files is read with.
        String path = uploaded.replaceAll(".*\"fileUrl\":\"([^\"]*)\".*", "$1").replace("\\/", "/");
        assertTrue(unzip(CoreEndpoints.files.get(path)).contains("feedback_submit"));

        // upload answers later: it starts an ACTION_PICK activity for result, and the picked PNG
        // is handed back before the img callback is awaited.
        call(webView, "kwaigame://upload?callback=img&scale=0.5", null);
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image())));
        waitFor("image uploaded", () -> {
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            return js.startsWith("javascript:img({\"result\":1") ? js : null;
        });

        call(webView, "kwaigame://openNativeWebview?url=https%3A%2F%2Fexample.com%2Fhelp", null);
        // openNativeWebview starts another web activity with the decoded url in its webview_url
        // extra.
        assertEquals("https://example.com/help", started(page).getStringExtra("webview_url"));
        // Two history entries give goBack a page to return to; the test then checks goBack was
        // invoked once.
        shadowOf(webView).pushEntryToHistory(Constant.getUserFeedBackUrl());
        shadowOf(webView).pushEntryToHistory("https://example.com/list");
        call(webView, "kwaigame://goBack", null);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        call(webView, "kwaigame://finish", null);
        assertTrue(page.isFinishing());
    }

    /** On mobile data the page reads 2, without a network 1; its closeWebView closes the page. */
    @Test
    public void feedbackPageTellsMobileDataFromNoNetworkAndClosesItself() throws Exception {
        Activity page = openFeedbackPage();
        WebView webView = page.findViewById(R.id.webview);
        ConnectivityManager connectivity = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected mobile network: the bridge must answer type 2; with no active network it
        // answers 1.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        assertEquals("javascript:mobile({\"type\":2})", call(webView, "kwaigame://checkNetworkType?callback=mobile", "mobile("));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("javascript:none({\"type\":1})", call(webView, "kwaigame://checkNetworkType?callback=none", "none("));

        ((NativeJsBridge) shadowOf(webView).getJavascriptInterface("KwaiGameCloseWebView")).exec("{}");
        // Idled so any work the close call posted to the main looper runs before isFinishing is
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(page.isFinishing());
    }

    private static File image() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Joins the text of every entry in order, so a search covers all files in the zip.
     */
    private static String unzip(byte[] zip) throws Exception {
        StringBuilder text = new StringBuilder();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                }
            }
        }
        return text.toString();
    }
}
