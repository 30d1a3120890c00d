package com.kwai.opensdk.certification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.kwai.opensdk.KwaiDevice;
import com.kwai.opensdk.allin.client.listener.AllInAntiAddictDelegate;
import com.kwai.opensdk.allin.client.model.AntiAddictInfo;
import com.kwai.opensdk.allin.internal.overlay.AntiAddictionHosting;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.LoginEndpoints;
import standin.PayEndpoints;

/** The user-status heartbeat for the logged-in account (its own class, so its logins start on a fresh SDK). */
@RunWith(RobolectricTestRunner.class)
public class AntiAddictionHeartbeatTest {

    /**
     * The app's heartbeat asks for the logged-in account's own status: the first guest plays on,
     * the next one's blocking status (kept for its game id alone) shows the tip, which logs out.
     */
    @Test
    public void heartbeatBringsEachLoggedInAccountItsOwnStatus() throws Exception {
        KwaiDevice.startApp();
        final List<String> heard = new CopyOnWriteArrayList<>();
        AntiAddictionHosting.setDelegate(new AllInAntiAddictDelegate() {
            public void forceLogout() { heard.add("logout"); }
            public void didAddictInfoUpdate(AntiAddictInfo info) { heard.add("status " + info.getStatus()); }
            public boolean isGaming() { return false; }
        });
        KwaiDevice.User user = new KwaiDevice.User();
        KwaiDevice.guest(user);
        KwaiDevice.waitFor("first account's status", () -> heard.contains("status 0"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        KwaiDevice.logoff(user);
        LoginEndpoints.Account second = KwaiDevice.guest(user);
        PayEndpoints.addiction.put(second.gameId, new JSONObject().put("status", 2).put("canClose", false).put("message", "time is up"));
        KwaiDevice.main.pause().stop(); // the next heartbeat goes out as the game leaves the front
        AlertDialog tip = KwaiDevice.waitFor("tip", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() ? dialog : null;
        });
        assertEquals("status 2", heard.get(heard.size() - 1));
        assertFalse(heard.contains("logout"));
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        KwaiDevice.waitFor("logout", () -> heard.contains("logout"));
    }
}
