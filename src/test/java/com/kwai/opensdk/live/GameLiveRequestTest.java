/*
 * Checks how live and watch-live grants reach a listener. The first live request shows the live
 * login page and a phone login there yields a grant; a repeat request is answered by the server
 * without opening any dialog. One Listener serves both interfaces, turning each callback into a
 * string in the shared heard list, and next takes those strings in arrival order, waiting until
 * one exists.
 */
package com.kwai.opensdk.live;

import static com.kwai.opensdk.KwaiDevice.page;
import static com.kwai.opensdk.KwaiDevice.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.kwai.opensdk.ILiveListener;
import com.kwai.opensdk.IWatchLiveListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.KwaiDevice;
import com.kwai.opensdk.view.DialogManager;
import com.kwai.sdk.KwaiSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.LoginEndpoints;

/** Live and watch-live grants: the live login page when the server has none, the server's token after. */
@RunWith(RobolectricTestRunner.class)
public class GameLiveRequestTest {
    /**
     * Thread-safe, so callbacks may append while next removes from the head.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    private class Listener implements ILiveListener, IWatchLiveListener {
        @Override
        public void onSuccess(LiveInfo info) {
            // User id and token are joined by one space; the test splits on it to read the token.
            heard.add(info.getUserId() + " " + info.getServiceToken());
        }

        @Override
        public void onFail(int code, String msg) {
            heard.add("fail " + code);
        }
    }

    private String next() throws Exception {
        // Removes the oldest event, so each call consumes exactly one result and never sees it
        // twice.
        return KwaiDevice.waitFor("live result", () -> heard.isEmpty() ? null : heard.remove(0));
    }

    @Test
    public void grantsComeFromTheLiveLoginPageThenFromTheServer() throws Exception {
        Activity game = KwaiDevice.startApp().get();
        LoginEndpoints.Account guest = KwaiDevice.guest(new KwaiDevice.User());
        Listener listener = new Listener();

        KwaiSDK.requestLive(game, guest.gameId, guest.gameToken, listener);
        KwaiDevice.phoneLogin(page(KwaiLiveLoginView.class), "13800000006", null);
        String granted = next();
        // The granted token must equal the one the server stored under the "live:" key for this
        // game id.
        assertEquals(LoginEndpoints.liveGrants.get("live:" + guest.gameId).getString("service_token"), granted.split(" ")[1]);
        KwaiSDK.requestLive(game, guest.gameId, guest.gameToken, listener);
        // The second request yields the identical string and leaves no dialog, so the grant came
        // from the server without the login page.
        assertEquals(granted, next());
        assertNull(DialogManager.getInstance());

        // With the companion app installed, the live login page's companion button completes the
        // watch-live request.
        KwaiDevice.installCompanionApp();
        KwaiAPIFactory.createKwaiAPI().registerWatchLiveListener(listener);
        KwaiAPIFactory.createKwaiAPI().requestWatchLive(game, guest.gameId, guest.gameToken);
        tap(page(KwaiLiveLoginView.class), "kwai_login_btn");
        String watch = next();
        // The whole event is passed as the failure message, so a "fail" event shows its code; the
        // token must match the one stored under the "watch:" key.
        assertEquals(watch, LoginEndpoints.liveGrants.get("watch:" + guest.gameId).getString("service_token"), watch.split(" ")[1]);
    }
}
