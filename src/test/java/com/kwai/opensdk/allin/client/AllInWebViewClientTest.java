/*
 * Opens a game page through AllInWebViewClient, which starts AllInWebViewActivity, then calls the
 * native JS bridges the page exposes and checks their effects on the activity and on the
 * listeners. The client's listener hears the finished load and can deny a registered bridge by its
 * name. Each bridge registered as "Pay" or "Shop" is reached as a JavaScript interface named with
 * the KwaiGame prefix. Closing the page finishes the activity and drops its entry from
 * AllInWebViewHolder, looked up by the id in the activity's intent.
 */
package com.kwai.opensdk.allin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;

import com.kwai.opensdk.allin.client.listener.AllInWebViewListener;
import com.kwai.opensdk.allin.client.model.AllInWebViewConfig;
import com.kwai.opensdk.allin.internal.manager.AllInWebViewHolder;
import com.kwai.opensdk.allin.internal.activity.AllInWebViewActivity;
import com.kwai.opensdk.allin.internal.view.jsbridge.handler.NativeJsBridge;
import com.my.sytem.MainActivity;
import com.my.sytem.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** A game page the game opens in the SDK's web view, talking to native code through the JS bridges. */
@RunWith(RobolectricTestRunner.class)
public class AllInWebViewClientTest {

    @BeforeClass
    public static void start() {
        // Started once for the class, so the page's requests have a server to reach.
        StandInServer.startForTests();
    }

    @Test
    public void gamePageBridgesHideToolbarTurnCloseAndReachTheGame() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final List<String> events = new ArrayList<>();
        AllInWebViewConfig config = new AllInWebViewConfig();
        AllInWebViewClient client = new AllInWebViewClient(main, config, new AllInWebViewListener() {
            @Override
            public void didReceiveJSMessage(String msg) {
            }

            @Override
            public void didFinishLoad(AllInWebViewClient c) {
                events.add("loaded");
            }

            @Override
            public boolean shouldDenyRequest(AllInWebViewClient c, String url) {
                // Denies the Shop bridge, so its message never reaches the bridge listener and the
                // final event list holds gem but not sword.
                return "Shop".equals(url);
            }
        });
        AllInWebViewListener bridge = new AllInWebViewListener() {
            @Override
            public void didReceiveJSMessage(String msg) {
                events.add(msg);
            }
        };
        client.registerJSBridge("Pay", bridge);
        client.registerJSBridge("Shop", bridge);
        client.loadUrl("https://example.com/game/event");
        // Robolectric only records started activities, so the test skips earlier intents until it
        // finds the one for the web view activity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        while (!AllInWebViewActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(main).getNextStartedActivity();
        }
        // Built from the captured intent, so the activity gets the extras the client put there,
        // such as the web view id.
        Activity page = Robolectric.buildActivity(AllInWebViewActivity.class, intent).setup().get();
        WebView webView = page.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://example.com/game/event", shadow.getLastLoadedUrl());
        // A shadow web view loads nothing, so the finished-load callback is invoked by hand; this
        // produces the "loaded" event.
        shadow.getWebViewClient().onPageFinished(webView, "https://example.com/game/event");

        exec(shadow, "KwaiGamePay", "{\"item\":\"gem\"}");
        exec(shadow, "KwaiGameShop", "{\"item\":\"sword\"}");
        exec(shadow, "KwaiGameHideToolbar", "{\"type\":1}");
        assertEquals(View.GONE, page.findViewById(R.id.bottomBar).getVisibility());
        exec(shadow, "KwaiGameHideToolbar", "{\"type\":0}");
        assertEquals(View.VISIBLE, page.findViewById(R.id.bottomBar).getVisibility());
        // Type 0 asks for landscape.
        exec(shadow, "KwaiGameSetWebViewOrientation", "{\"type\":0}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());
        exec(shadow, "KwaiGameCloseWebView", "{}");

        // Only the load and the Pay message arrive, in that order; the two bridges share one
        // listener, so the missing sword message shows the Shop bridge was denied.
        assertEquals("[loaded, {\"item\":\"gem\"}]", events.toString());
        assertTrue(page.isFinishing());
        // Uses 0 as the fallback if the intent has no id.
        assertNull(AllInWebViewHolder.getById(page.getIntent().getIntExtra("game_webview_id", 0)));
    }

    /**
     * Calls the bridge directly, then runs what it posted to the main looper so its effects show
     * before the next assertion.
     */
    private static void exec(ShadowWebView webView, String name, String json) {
        ((NativeJsBridge) webView.getJavascriptInterface(name)).exec(json);
        ShadowLooper.idleMainLooper();
    }

}
