/*
 * Logs in through loginWithType, skipping the chooser, and checks the game token flags each type
 * leaves: tourist for guest, stand-alone for that type, neither for phone. The phone-only page
 * hides the guest and companion-app areas. The last part creates two server users sharing one
 * phone, has the pick sent after the server's pick tokens are cleared, and expects the flow to
 * bring back the same phone login page instead of finishing the login.
 */
package com.kwai.opensdk.login;

import static com.kwai.opensdk.KwaiDevice.accountOfPhone;
import static com.kwai.opensdk.KwaiDevice.assertLoggedIn;
import static com.kwai.opensdk.KwaiDevice.logoff;
import static com.kwai.opensdk.KwaiDevice.page;
import static com.kwai.opensdk.KwaiDevice.tap;
import static com.kwai.opensdk.KwaiDevice.type;
import static com.kwai.opensdk.KwaiDevice.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.KwaiDevice;
import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.internal.AllInSdkClient;
import com.kwai.opensdk.view.DialogManager;
import com.kwai.opensdk.view.MultiUserSelectView;
import com.kwai.opensdk.view.PhoneSmsInputView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import standin.LoginEndpoints;

/** Login by type, without the chooser: guest, stand-alone, phone only (and a failed pick among a phone's accounts). */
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
        // Phone-only mode hides both other entry areas, leaving just the phone form.
        assertEquals(View.GONE, view(phoneOnly, "tourist_area").getVisibility());
        assertEquals(View.GONE, view(phoneOnly, "kwai_login_area").getVisibility());
        KwaiDevice.phoneLogin(phoneOnly, "13800000003", null);
        assertLoggedIn(user, () -> accountOfPhone("13800000003"));
        assertFalse(KwaiAPIFactory.getGameToken().isTourist());
        logoff(user);

        // Two passport users share a phone; the pick is sent after the server let the pick token expire.
        Constructor<LoginEndpoints.User> passportUser = LoginEndpoints.User.class.getDeclaredConstructor(String.class, String.class, String.class);
        // The two-user setup needs this constructor, reached by reflection with setAccessible; its
        // arguments are id, phone and display name.
        passportUser.setAccessible(true);
        LoginEndpoints.users.put("twin1", passportUser.newInstance("twin1", "13800000009", "twin one"));
        LoginEndpoints.users.put("twin2", passportUser.newInstance("twin2", "13800000009", "twin two"));
        // Two users on one phone make the SMS step lead to an account picker instead of a finished
        // login.
        client.loginWithType(user, UserType.Login.PHONE);
        KwaiLoginView twinLogin = page(KwaiLoginView.class);
        type(view(twinLogin, "phone_num_input_edt"), "13800000009");
        tap(twinLogin, "phone_num_next_btn");
        // The code field is found by its tag, and sms returns the code the server sent to that
        // phone.
        type(page(PhoneSmsInputView.class).getView().findViewWithTag("sms_code_input"), KwaiDevice.sms("13800000009"));
        MultiUserSelectView picker = page(MultiUserSelectView.class);
        // While the picker shows, the phone page stays in the stack but hidden.
        assertEquals(View.GONE, twinLogin.getView().getVisibility());
        // With the table empty, the pick is sent with a token the server no longer holds.
        LoginEndpoints.multiUserTokens.clear();
        ArrayList<View> twin = new ArrayList<>();
        // The picker row is found by the user's display name.
        picker.getView().findViewsWithText(twin, "twin two", View.FIND_VIEWS_WITH_TEXT);
        twin.get(0).performClick();
        // The refused pick makes the hidden phone page visible again and the top of the dialog
        // stack, rather than opening a new page.
        KwaiDevice.waitFor("phone login shown again", () -> twinLogin.getView().getVisibility() == View.VISIBLE);
        assertSame(twinLogin, DialogManager.getInstance().getTop());
    }
}
