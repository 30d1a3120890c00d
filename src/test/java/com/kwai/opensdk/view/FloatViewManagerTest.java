/*
 * Logs in as a guest through KwaiDevice, then checks the float ball on the game activity. The ball
 * stays hidden before login and right after a pause, and shows once the activity resumes. Opening
 * the account center must then launch a KwaiWebViewActivity whose loaded URL, fetched again over
 * HTTP, renders the guest's game id and a switch element.
 */
package com.kwai.opensdk.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.kwai.opensdk.KwaiDevice;
import com.kwai.opensdk.allin.internal.AllInSdkClient;
import com.kwai.opensdk.common.KwaiWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.LoginEndpoints;

/** The float ball follows the game's activity after login, and opens the user center page. */
@RunWith(RobolectricTestRunner.class)
public class FloatViewManagerTest {

    @Test
    public void floatBallShowsOnResumeHidesOnPauseAndUserCenterShowsTheAccount() throws Exception {
        ActivityController<?> game = KwaiDevice.startApp();
        Activity activity = game.get();
        KwaiDevice.User user = new KwaiDevice.User();
        assertFalse(FloatViewManager.getFloatView(activity).isShowing());
        LoginEndpoints.Account guest = KwaiDevice.guest(user);

        // Right after the pause the ball must still be hidden, so the showing state checked next
        // comes from the resume that follows login.
        game.pause();
        assertFalse(FloatViewManager.getFloatView(activity).isShowing());
        game.resume();
        assertTrue(FloatViewManager.getFloatView(activity).isShowing());

        AllInSdkClient.getInstance().openAccountCenter(activity);
        // The first launched KwaiWebViewActivity is taken as the user center page, and null means
        // none has been launched yet.
        KwaiWebViewActivity page = KwaiDevice.waitFor("user center", () -> {
            for (Activity launched : KwaiDevice.launched) {
                if (launched instanceof KwaiWebViewActivity) {
                    return (KwaiWebViewActivity) launched;
                }
            }
            return null;
        });
        String url = shadowOf(page.getWebView()).getLastLoadedUrl();
        assertTrue(url, url.startsWith(System.getProperty("allin.server") + "/game/user_center?"));
        // The URL is fetched outside the WebView, from the server named by allin.server. The HTML
        // must contain the game id as the whole text of an element (between > and <) and an
        // element with id "switch".
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            String html = response.body().string();
            assertTrue(html, html.contains(">" + guest.gameId + "<") && html.contains("id=\"switch\""));
        }
    }
}
