/*
 * Tests KWEGIDDFP under Robolectric, with StandInServer started once for the class. The first test
 * switches the shadow ConnectivityManager from no network to Wi-Fi and broadcasts the change, then
 * polls until an EGID has been fetched. The second test reads OAID, VAID and AAID before and after
 * initOAID, once an ANDROID_ID has been written to the device settings.
 */
package com.kuaishou.dfp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/** The device-id SDK on its own: a plain Application, as the app's start would init it first. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KWEGIDDFPTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.startForTests();
    }

    /** init without a network keeps no EGID; the network coming back fetches one, which stays. */
    @Test
    public void initGetsEgidOnceNetworkComesBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes init see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        KWEGIDDFP dfp = KWEGIDDFP.instance();
        dfp.init(app, "game-app", "secret");
        // Straight after init there is no network, so the local EGID is still the empty string.
        assertEquals("", dfp.getEGidLocal(app, "game-app", true));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast only reaches receivers once the main looper runs, which is why the looper
        // is idled right after it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        String egid = "";
        // The poll runs at most 100 rounds of 50 ms, about five seconds, because the fetch
        // finishes off the test thread.
        for (int i = 0; i < 100 && egid.isEmpty(); i++) {
            Thread.sleep(50);
            egid = dfp.getEGidLocal(app, "game-app", true);
        }
        assertFalse(egid.isEmpty());
        // With false as the last argument, the same value comes back as with true.
        assertEquals(egid, dfp.getEGidLocal(app, "game-app", false));
    }

    /** The ids never show the "KWE" placeholders; the AAID stays the same, OAID/VAID come once the device has them. */
    @Test
    public void idsSkipPlaceholdersAndStayStable() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("", KWEGIDDFP.getOAID(app));
        assertEquals("", KWEGIDDFP.getVAID(app));
        String aaid = KWEGIDDFP.getAAID(app);
        // AAID is the one id that is present before initOAID. Reading it twice gives the same
        // value.
        assertFalse(aaid.isEmpty());
        assertEquals(aaid, KWEGIDDFP.getAAID(app));
        // A null context gives an empty string rather than an exception.
        assertEquals("", KWEGIDDFP.getAAID(null));

        // Once ANDROID_ID is set, initOAID yields a non-empty OAID and a VAID equal to that
        // ANDROID_ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        KWEGIDDFP.instance().initOAID(app);
        String oaid = KWEGIDDFP.getOAID(app);
        assertFalse(oaid.isEmpty());
        assertTrue(!oaid.startsWith("KWE"));
        assertEquals("a1b2c3d4e5f60718", KWEGIDDFP.getVAID(app));
    }
}
