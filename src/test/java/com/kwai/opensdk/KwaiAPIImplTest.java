package com.kwai.opensdk;

import static com.kwai.opensdk.KwaiDevice.accountOfPhone;
import static com.kwai.opensdk.KwaiDevice.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.internal.AllInSdkClient;
import com.kwai.opensdk.login.KwaiLoginView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LoginEndpoints;

/** Token refresh, switching the account, logoff. */
@RunWith(RobolectricTestRunner.class)
public class KwaiAPIImplTest {

    @Test
    public void refreshSwitchAndLogoffFollowTheServer() throws Exception {
        KwaiDevice.startApp();
        KwaiDevice.User user = new KwaiDevice.User();
        AllInSdkClient client = AllInSdkClient.getInstance();
        LoginEndpoints.Account guest = KwaiDevice.guest(user);
        String oldToken = guest.gameToken;

        client.refreshToken2(user);
        assertEquals("success " + guest.gameId, user.next());
        assertNotEquals(oldToken, guest.gameToken);
        assertEquals(guest.gameToken, AllInSDKClient.getGameToken());
        assertTrue(KwaiAPIFactory.getGameToken().isLoginByRefreshToken());

        client.switchLogin2(UserType.Login.PHONE);
        KwaiDevice.phoneLogin(page(KwaiLoginView.class), "13800000004", null);
        LoginEndpoints.Account phone = KwaiDevice.waitFor("phone account", () -> accountOfPhone("13800000004"));
        assertEquals("switch " + phone.gameId, user.next());
        assertEquals(phone.gameToken, AllInSDKClient.getGameToken());
        assertTrue(KwaiDevice.waitFor("guest logged out", () -> LoginEndpoints.logouts.contains(guest.gameId)));

        KwaiDevice.logoff(user);
        assertTrue(LoginEndpoints.logouts.contains(phone.gameId));
        assertNull(KwaiAPIFactory.getGameToken());
        assertTrue(TextUtils.isEmpty(AllInSDKClient.getGameId()));
    }
}
