/*
 * Drives account binding for guests through KwaiDevice: a phone bind when certification is
 * required, a bind through the installed companion app, and a one-click phone authorization
 * cancelled with back. Between cases the user logs off and a fresh guest logs in. user.next()
 * gives the next result the game heard, checked as success with the game id or as an error code.
 */
package com.kwai.opensdk.bind;

import static com.kwai.opensdk.KwaiDevice.page;
import static com.kwai.opensdk.KwaiDevice.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.KwaiDevice;
import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.internal.AllInSdkClient;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.login.auth.view.AuthH5PageView;
import com.kwai.opensdk.view.DialogManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.LoginEndpoints;

/** Binding a guest account by phone (with the certification the server asks for) and by the companion app; cancelling the one-click authorization. */
@RunWith(RobolectricTestRunner.class)
public class BindViewTest {

    @Test
    public void guestBindsByPhoneThenCertifiesAndAnotherGuestBindsThroughTheApp() throws Exception {
        final Activity game = KwaiDevice.startApp().get();
        KwaiDevice.User user = new KwaiDevice.User();
        AllInSdkClient client = AllInSdkClient.getInstance();

        final LoginEndpoints.Account guest = KwaiDevice.guest(user);
        // Set after the guest login, so the login runs without it and the bind meets it.
        LoginEndpoints.certificationRequired.add(KwaiDevice.APP_ID);
        client.bindAccount(UserType.Login.PHONE);
        KwaiDevice.phoneLogin(page(BindView.class), "13800000005", null);
        assertEquals("success " + guest.gameId, user.next());
        assertEquals("13800000005", LoginEndpoints.users.get(guest.userId).phone);
        assertFalse(KwaiAPIFactory.getGameToken().isTourist());
        assertNotNull(KwaiDevice.waitFor("certification page", () -> game.getWindow().getDecorView()
                .findViewById(ResourceManager.findIdByName(game, "name_input_edt"))));

        KwaiDevice.logoff(user);
        // Cleared so the next guest's bind needs no certification.
        LoginEndpoints.certificationRequired.clear();
        final LoginEndpoints.Account second = KwaiDevice.guest(user);
        KwaiDevice.installCompanionApp();
        client.bindAccount(UserType.Login.CHANNEL);
        assertEquals("success " + second.gameId, user.next());
        // A bind through the companion app gives a user id starting with app_.
        assertEquals("app_", second.userId.substring(0, 4));

        KwaiDevice.logoff(user);
        KwaiDevice.guest(user);
        // The SIM's number lets BindView offer one-click login, shown masked as 139****.
        KwaiDevice.insertSim("46000", "13900000008");
        client.bindAccount(UserType.Login.PHONE);
        final BindView oneClick = page(BindView.class);
        KwaiDevice.waitFor("one-click offered", () -> KwaiDevice.text(oneClick, "phone_num").startsWith("139****"));
        tap(oneClick, "phone_quick_login_btn");
        // Backing out of the authorization page must report error 2007 and leave no dialog manager
        // or open dialog behind.
        page(AuthH5PageView.class).onBackPressed();
        assertEquals("error 2007", user.next());
        assertNull(DialogManager.getInstance());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("a dialog left open", dialog.isShowing());
        }
    }
}
