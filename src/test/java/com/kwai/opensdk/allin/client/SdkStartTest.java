package com.kwai.opensdk.allin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.kuaishou.dfp.KWEGIDDFP;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.manager.KsSecurityManager;
import com.kwai.opensdk.allin.internal.manager.PluginsManager;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IAddicted;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPay;
import com.kwai.opensdk.allin.internal.plugins.interfaces.ISdk;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IUser;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.my.sytem.GameApplication;
import com.my.sytem.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The SDK's start as the app wires it: the Application from the manifest, MainActivity, the facade. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.startForTests();
    }

    /** A connected Wi-Fi network as a device reports it (Robolectric's default one has no type name). */
    public static void wifi() {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appStartBootsPluginsAndInitSucceedsWithTheChannel() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
        PluginsManager plugins = PluginsManager.getInstance();
        // One plugin object serves both ISdk and IAddicted, and another serves both IUser and
        // IPay.
        assertSame(plugins.getPluginInstance(ISdk.class), plugins.getPluginInstance(IAddicted.class));
        assertSame(plugins.getPluginInstance(IUser.class), plugins.getPluginInstance(IPay.class));
        // The start registers exactly one Application in GlobalData.
        assertEquals(1, GlobalData.getApplications().size());
        Robolectric.buildActivity(MainActivity.class).setup();

        final List<String> results = new ArrayList<>();
        AllInInitListener listener = new AllInInitListener() {
            @Override
            public void onSuccess(String channel) {
                results.add(channel);
            }

            @Override
            public void onError(int code, String msg) {
                results.add(code + " " + msg);
            }
        };
        // Plugins 1 and 2 are both present, so this call reports the channel "ks".
        AllInSDKClient.init(true, listener, "game", new int[]{1, 2});
        // no log plugin (3) and no part 7: init reports both
        AllInSDKClient.init(true, listener, "game", new int[]{1, 3, 7});
        idle();
        // After one idle both answers are in, in call order: the success first, then error 1002
        // listing the missing 3 and 7.
        assertEquals(java.util.Arrays.asList("ks", "1002 The following plugs initialization failed:[3 7]"), results);
    }

    /** With no call by hand, the gid asked for after the start is the device's EGID, kept for the requests and the next ask. */
    @Test
    public void appStartAnswersTheGidWithTheDevicesEgid() throws Exception {
        String gid = askGid();
        // Compared with what the fingerprint library reports locally for this app id.
        assertEquals(KWEGIDDFP.instance().getEGidLocal(RuntimeEnvironment.getApplication(), DataUtil.getAppId(), true), gid);
        assertEquals(gid, DataUtil.getGlobalId());
        // A second ask must give the same value, the one already kept.
        assertEquals(gid, askGid());
    }

    private static String askGid() throws InterruptedException {
        final String[] answer = {null};
        KsSecurityManager.registerAndRequestGid(new KsSecurityManager.OnSecurityCallBack() {
            @Override
            public void onSuccess(String data) {
                answer[0] = data;
            }

            @Override
            public void onError(int code, String msg) {
                answer[0] = code + " " + msg;
            }
        });
        // At most 250 waits of 20 ms, about 5 s; if no callback comes, null is returned and the
        // caller's assertion fails.
        for (int i = 0; i < 250 && answer[0] == null; i++) {
            Thread.sleep(20);
        }
        return answer[0];
    }
}
