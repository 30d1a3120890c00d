package com.kwai.opensdk.login;

import static com.kwai.opensdk.KwaiDevice.accountOfPhone;
import static com.kwai.opensdk.KwaiDevice.assertLoggedIn;
import static com.kwai.opensdk.KwaiDevice.logoff;
import static com.kwai.opensdk.KwaiDevice.page;
import static com.kwai.opensdk.KwaiDevice.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.KwaiDevice;
import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.internal.AllInSdkClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: login by type, without the chooser: guest, stand-alone, phone only. */
@RunWith(RobolectricTestRunner.class)
public class LoginRequestTest {

    @Test
    public void visitorStandAloneAndPhoneLogInWithoutTheChooser() throws Exception {
        KwaiDevice.startApp();
        KwaiDevice.User user = new KwaiDevice.User();
        AllInSdkClient client = AllInSdkClient.getInstance();

        KwaiDevice.guest(user);
        assertTrue(KwaiAPIFactory.getGameToken().isTourist());
        logoff(user);

        client.loginWithType(user, UserType.Login.STAND_ALONE);
        assertLoggedIn(user, KwaiDevice::newestAccount);
        assertTrue(KwaiAPIFactory.getGameToken().isStandAlone());
        logoff(user);

        client.loginWithType(user, UserType.Login.PHONE);
        KwaiLoginView phoneOnly = page(KwaiLoginView.class);
        assertEquals(View.GONE, view(phoneOnly, "tourist_area").getVisibility());
        assertEquals(View.GONE, view(phoneOnly, "kwai_login_area").getVisibility());
        KwaiDevice.phoneLogin(phoneOnly, "13800000003", null);
        assertLoggedIn(user, () -> accountOfPhone("13800000003"));
        assertFalse(KwaiAPIFactory.getGameToken().isTourist());
    }
}
