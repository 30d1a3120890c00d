/*
 * Takes one user through every way into the login chooser in turn, logging off between them so
 * each login starts without a session. Closing the chooser must report an error as the user's next
 * event. Guest, phone with SMS, SIM one-click and companion-app logins must each end logged in to
 * the account the server holds for that route.
 */
package com.kwai.opensdk.login;

import static com.kwai.opensdk.KwaiDevice.accountOfPhone;
import static com.kwai.opensdk.KwaiDevice.assertLoggedIn;
import static com.kwai.opensdk.KwaiDevice.logoff;
import static com.kwai.opensdk.KwaiDevice.newestAccount;
import static com.kwai.opensdk.KwaiDevice.page;
import static com.kwai.opensdk.KwaiDevice.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.kwai.opensdk.KwaiDevice;
import com.kwai.opensdk.allin.internal.AllInSdkClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The login chooser, each way in (guest, phone + SMS, one-click, companion app), and closing it. */
@RunWith(RobolectricTestRunner.class)
public class KwaiLoginViewTest {

    @Test
    public void chooserLogsInAsGuestByPhoneByOneClickAndThroughTheCompanionApp() throws Exception {
        KwaiDevice.startApp();
        KwaiDevice.User user = new KwaiDevice.User();
        AllInSdkClient client = AllInSdkClient.getInstance();

        client.loginWithUi(user);
        tap(page(KwaiLoginView.class), "close_btn");
        // The close must be the user's very next event, so nothing else may be queued before it.
        assertEquals("error 2007", user.next());

        client.loginWithUi(user);
        tap(page(KwaiLoginView.class), "tourist_tv");
        assertLoggedIn(user, KwaiDevice::newestAccount);
        // A guest account carries no server user id.
        assertNull(newestAccount().userId);
        logoff(user);

        client.loginWithUi(user);
        // A wrong code is entered first; after its error toast the login still ends logged in to
        // that phone's account.
        KwaiDevice.phoneLogin(page(KwaiLoginView.class), "13800000001", "000000");
        assertEquals("验证码错误，请重新输入", ShadowToast.getTextOfLatestToast());
        assertLoggedIn(user, () -> accountOfPhone("13800000001"));
        logoff(user);

        // A SIM with a number lets the chooser offer one-click login, shown as the number masked
        // after its first three digits.
        KwaiDevice.insertSim("46000", "13900000002");
        client.loginWithUi(user);
        final KwaiLoginView chooser = page(KwaiLoginView.class);
        // The masked number is filled in after the page shows, so the test waits for it before
        // tapping.
        KwaiDevice.waitFor("one-click offered", () -> KwaiDevice.text(chooser, "phone_num").startsWith("139****"));
        tap(chooser, "phone_quick_login_btn");
        KwaiDevice.authorize();
        assertLoggedIn(user, () -> accountOfPhone("13900000002"));
        logoff(user);

        KwaiDevice.installCompanionApp();
        client.loginWithUi(user);
        tap(page(KwaiLoginView.class), "kwai_login_btn");
        assertLoggedIn(user, KwaiDevice::newestAccount);
        // Companion-app logins create user ids that begin with "app_".
        assertEquals("app_", newestAccount().userId.substring(0, 4));
    }
}
