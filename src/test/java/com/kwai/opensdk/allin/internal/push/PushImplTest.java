/*
 * Checks that a guest login registers the device's push token, read from DevicePush under the
 * app's package name, under that account's game id. A second guest login after logoff must
 * register it again under the new game id.
 */
package com.kwai.opensdk.allin.internal.push;

import static org.junit.Assert.assertEquals;

import com.kwai.opensdk.KwaiDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devicepush.DevicePush;
import standin.CoreEndpoints;
import standin.LoginEndpoints;

/** The device's push token, registered with the server for each game user that logs in. */
@RunWith(RobolectricTestRunner.class)
public class PushImplTest {

    @Test
    public void eachLoginRegistersTheDevicePushTokenForItsGameId() throws Exception {
        KwaiDevice.startApp();
        KwaiDevice.User user = new KwaiDevice.User();
        String token = DevicePush.tokens.get(RuntimeEnvironment.getApplication().getPackageName());

        LoginEndpoints.Account first = KwaiDevice.guest(user);
        // waitFor returns the token once CoreEndpoints.pushTokens has an entry for the game id.
        assertEquals(token, KwaiDevice.waitFor("first registered", () -> CoreEndpoints.pushTokens.get(first.gameId)));
        KwaiDevice.logoff(user);
        LoginEndpoints.Account second = KwaiDevice.guest(user);
        assertEquals(token, KwaiDevice.waitFor("second registered", () -> CoreEndpoints.pushTokens.get(second.gameId)));
    }
}
