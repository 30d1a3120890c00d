package com.kwai.opensdk.login;

import static com.kwai.opensdk.KwaiDevice.page;
import static com.kwai.opensdk.KwaiDevice.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.kwai.opensdk.KwaiDevice;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.AllInSdkClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.LoginEndpoints;

/** Job 1: the login chooser, each way in (guest, phone + SMS, one-click, companion app). */
@RunWith(RobolectricTestRunner.class)
public class KwaiLoginViewTest {

    /** The user heard the success of the server's account, and the SDK answers its id and token. */
    static void assertLoggedIn(KwaiDevice.User user, java.util.concurrent.Callable<LoginEndpoints.Account> issued) throws Exception {
        String event = user.next();
        LoginEndpoints.Account account = issued.call();
        for (standin.StandInServer.Request r : standin.StandInServer.startForTests().requests) System.out.println("REQ " + r.method + " " + r.path + " " + r.query + " " + r.body);
        org.junit.Assert.assertNotNull(event, account);
        assertEquals("success " + account.gameId, event);
        assertEquals(account.gameId, AllInSDKClient.getGameId());
        assertEquals(account.gameToken, AllInSDKClient.getGameToken());
    }

    static LoginEndpoints.Account accountOfPhone(String phone) {
        for (LoginEndpoints.Account account : LoginEndpoints.accounts.values()) {
            LoginEndpoints.User owner = account.userId == null ? null : LoginEndpoints.users.get(account.userId);
            if (owner != null && phone.equals(owner.phone) && !account.loggedOut) {
                return account;
            }
        }
        return null;
    }

    static LoginEndpoints.Account newestAccount() {
        LoginEndpoints.Account newest = null;
        for (LoginEndpoints.Account account : LoginEndpoints.accounts.values()) {
            if (newest == null || Long.parseLong(account.gameId) > Long.parseLong(newest.gameId)) {
                newest = account;
            }
        }
        return newest;
    }

    static void logoff(KwaiDevice.User user) throws Exception {
        AllInSdkClient.getInstance().logoff(user);
        assertEquals("logout", user.next());
    }

    @Test
    public void chooserLogsInAsGuestByPhoneByOneClickAndThroughTheCompanionApp() throws Exception {
        KwaiDevice.startApp();
        KwaiDevice.User user = new KwaiDevice.User();
        AllInSdkClient client = AllInSdkClient.getInstance();

        client.loginWithUi(user);
        tap(page(KwaiLoginView.class), "tourist_tv");
        assertLoggedIn(user, KwaiLoginViewTest::newestAccount);
        assertNull(newestAccount().userId);
        logoff(user);

        client.loginWithUi(user);
        KwaiDevice.phoneLogin(page(KwaiLoginView.class), "13800000001", "000000");
        assertEquals("验证码错误，请重新输入", ShadowToast.getTextOfLatestToast());
        assertLoggedIn(user, () -> accountOfPhone("13800000001"));
        logoff(user);

        KwaiDevice.insertSim("46000", "13900000002");
        client.loginWithUi(user);
        final KwaiLoginView chooser = page(KwaiLoginView.class);
        KwaiDevice.waitFor("one-click offered", () -> KwaiDevice.text(chooser, "phone_num").startsWith("139****"));
        tap(chooser, "phone_quick_login_btn");
        KwaiDevice.authorize();
        assertLoggedIn(user, () -> accountOfPhone("13900000002"));
        logoff(user);

        KwaiDevice.installCompanionApp();
        client.loginWithUi(user);
        tap(page(KwaiLoginView.class), "kwai_login_btn");
        assertLoggedIn(user, KwaiLoginViewTest::newestAccount);
        assertEquals("app_", newestAccount().userId.substring(0, 4));
    }
}
