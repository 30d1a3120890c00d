/*
 * Checks hosted anti-addiction. When the channel plugin asks the SDK to host it, a user-status
 * addiction entry shows the built-in tip overlay. Its OK button reports the update and then forces
 * logout through the delegate. With custom UI on, the delegate only hears the update and no
 * overlay is shown. The test re-registers plugins so HostingKwaiSDK replaces the booted KwaiSDK,
 * logs in, then changes the server's addiction reply and calls syncStatus.
 */
package com.kwai.opensdk.allin.internal.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.kwai.opensdk.allin.client.SdkStartTest;
import com.kwai.opensdk.allin.client.listener.AllInAntiAddictDelegate;
import com.kwai.opensdk.allin.client.model.AntiAddictInfo;
import com.kwai.opensdk.allin.internal.fusion.IApplicationListener;
import com.kwai.opensdk.allin.internal.manager.PluginsManager;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPlugin;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IUser;
import com.kwai.opensdk.allin.internal.server.AllInServer;
import com.kwai.opensdk.allin.internal.utils.ResUtil;
import com.kwai.sdk.KwaiSDK;
import com.my.sytem.MainActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.PayEndpoints;
import standin.StandInServer;

/** Hosted anti-addiction: a user-status "addiction" action shown as the built-in tip overlay. */
@RunWith(RobolectricTestRunner.class)
public class AntiAddictionHostingTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.startForTests();
    }

    /** The channel's ISdk as given, except that it asks the SDK to host anti-addiction. */
    public static class HostingKwaiSDK extends KwaiSDK {
        @Override public boolean needHostingAddictionByAllIn() { return true; }
    }

    @Test
    public void addictionActionShowsTheTipAndOkForcesLogoutButCustomUiOnlyTellsTheDelegate() throws Exception {
        PluginsManager plugins = PluginsManager.getInstance();
        List<Object> others = new ArrayList<Object>(plugins.getPluginList(IUser.class)); // the booted ones after KwaiSDK
        others.addAll(plugins.getPluginList(IPlugin.class));
        others.addAll(plugins.getPluginList(IApplicationListener.class));
        // Clears the registry and registers HostingKwaiSDK first, then the other booted plugins in
        // the order their lists returned them.
        plugins.clear();
        plugins.register(new HostingKwaiSDK());
        for (Object plugin : others) plugins.register(plugin);
        SdkStartTest.wifi();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        AntiAddictionHosting.setDelegate(new AllInAntiAddictDelegate() {
            public void forceLogout() { heard.add("logout"); }
            // Updates are recorded as "status message" and logout as "logout", so one joined
            // string shows both content and order.
            public void didAddictInfoUpdate(AntiAddictInfo info) { heard.add(info.getStatus() + " " + info.getMessage()); }
            public boolean isGaming() { return false; }
        });
        AllInServer.getInstance().checkUserInfoAsync("ks", "{\"result\":1,\"game_id\":\"g5\",\"game_token\":\"t5\",\"token_sign\":\"s5\"}", false);
        // Waits for the login's first status poll, made before any addiction entry exists; the
        // sleep lets its reply be handled before the entry is set.
        await(() -> server.last("/game/user-status") != null); // the login's poll: no addiction yet
        Thread.sleep(300);
        // Status 2 with canClose false; the message is what the tip's text view must show.
        PayEndpoints.addiction.put("ks_game_demo_10001", new JSONObject().put("status", 2).put("canClose", false).put("message", "time is up"));

        AntiAddictionHosting.syncStatus();
        await(() -> PageOverlay.find(activity) != null);
        TextView message = activity.getWindow().getDecorView().findViewById(ResUtil.getId(activity, "tv_dialog_message"));
        assertEquals("time is up", message.getText().toString());
        activity.getWindow().getDecorView().findViewById(ResUtil.getId(activity, "tv_dialog_ok")).performClick();
        assertEquals("[2 time is up, logout]", heard.toString());
        assertFalse(PageOverlay.hasOverlays());

        // With custom UI the same status reaches the delegate as an update only.
        AntiAddictionHosting.setCustomUi(true);
        AntiAddictionHosting.syncStatus();
        await(() -> heard.size() > 2);
        // The sleep and idle give any late overlay or extra callback time to appear before the
        // exact list is checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[2 time is up, logout, 2 time is up]", heard.toString());
        assertFalse(PageOverlay.hasOverlays());
    }

    /**
     * Polls up to 250 times, idling the main looper and then sleeping 20 ms each round, about 5 s,
     * and asserts the condition so a timeout fails the test.
     */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++, Thread.sleep(20)) shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}
