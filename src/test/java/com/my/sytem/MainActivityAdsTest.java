package com.my.sytem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.kwai.allin.ad.ADApi;
import com.kwai.allin.ad.ADCell;
import com.kwai.allin.ad.activity.SplashContainActivity;
import com.kwai.allin.ad.holder.BaseHolderSplash;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;

import standin.AdEndpoints;
import standin.AdNetwork;
import standin.StandInServer;

import static com.kwai.allin.ad.ADApiTest.text;
import static com.kwai.allin.ad.ADApiTest.waitFor;

/** The game page's ad calls through MainActivity: reward video, button report, banner, splash; preloads reused. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityAdsTest {

    @BeforeClass
    public static void server() {
        StandInServer.startForTests();
        // The sytem710 and kaiping drift entries carry codes 801 and 804, the codes whose
        // bytedance loads the tests later count.
        AdEndpoints.channels.put(2, "bt_app");
        AdEndpoints.channels.put(3, "gdt_app");
        AdEndpoints.drifts.put("sytem710", "3:2:801");
        AdEndpoints.drifts.put("kaiping", "4:2:804");
    }

    @Before
    public void fill() {
        // Clears failures injected by an earlier test, so each test starts with every code
        // filling.
        AdNetwork.noFill.clear();
    }

    /**
     * Returns only once ADApi holds this activity as its main one and the bytedance channel
     * reports init, so page calls made right after find the channel ready.
     */
    private static MainActivity launch() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ADApi.getApi().getMainActivity() == activity && ADApi.getApi().getAllChannelImpl().get("bytedance").isInit());
        return activity;
    }

    private static EgretNativeAndroid page(MainActivity activity) {
        return EgretNativeAndroid.of(activity);
    }

    /**
     * Counts log entries under any tag whose message contains the text; reported() treats one or
     * more such entries as sent.
     */
    private static int count(String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            count += item.msg != null && item.msg.contains(text) ? 1 : 0;
        }
        return count;
    }

    private static boolean reported(String action) {
        return count(action) > 0;
    }

    /**
     * Drains every started-activity intent recorded by the application shadow and keeps the last
     * one aimed at SplashContainActivity. Because the intents are drained, a later call sees only
     * activities started after this one.
     */
    private static Intent startedSplash() {
        Intent splash = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && SplashContainActivity.class.getName().equals(next.getComponent().getClassName())) {
                splash = next;
            }
        }
        return splash;
    }

    /**
     * AdNetwork.loads records "network:code" strings, so the frequency is how many requests
     * reached the network for one code.
     */
    private static int loads(String load) {
        return Collections.frequency(AdNetwork.loads, load);
    }

    @Test
    public void watchVideoShowsThePreloadedAdSendsZeroOnCloseAndPreloadsAgainAndSendsOneOnLoadFailure() throws Exception {
        MainActivity activity = launch();
        waitFor(() -> loads("bytedance:801") > 0);
        // Advances the main looper a second so callbacks posted for the first preload have run
        // before the page asks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Closed before the video ends: no reward, "1".
        int shown = loads("bytedance:801");
        page(activity).callFromPage("SDKWatchVideo", "revive");
        waitFor(() -> text(activity.getWindow().getDecorView(), "关闭") != null);
        text(activity.getWindow().getDecorView(), "关闭").performClick();
        waitFor(() -> !page(activity).getSent("afterWatchAd").isEmpty());
        assertEquals(Collections.singletonList("1"), page(activity).getSent("afterWatchAd"));
        // The close triggers a fresh preload, so the count must rise by exactly one over its value
        // before the show.
        waitFor(() -> loads("bytedance:801") == shown + 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        int preloaded = loads("bytedance:801");
        page(activity).callFromPage("SDKWatchVideo", "revive");
        waitFor(() -> text(activity.getWindow().getDecorView(), "关闭") != null);
        // This show must not request again, because the ad comes from the preload made after the
        // previous close.
        assertEquals(preloaded, loads("bytedance:801"));
        // Advancing by AdNetwork.videoMs lets the video reach its end, so this close earns the
        // reward and the page gets "0".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdNetwork.videoMs));
        text(activity.getWindow().getDecorView(), "关闭").performClick();
        // From here on code 801 gets no fill, so the preload started by this close fails and the
        // next call has no ad.
        AdNetwork.noFill.add("801");
        waitFor(() -> page(activity).getSent("afterWatchAd").contains("0"));
        assertTrue(reported("allin_sdk_ad_reward_complete"));
        waitFor(() -> loads("bytedance:801") == preloaded + 1);

        page(activity).callFromPage("SDKWatchVideo", "revive");
        // The third call fails to get an ad, and the page receives "1" as the third afterWatchAd
        // value.
        waitFor(() -> page(activity).getSent("afterWatchAd").size() == 3);
        assertEquals("1", page(activity).getSent("afterWatchAd").get(2));
    }

    @Test
    public void adButtonShowIsReported() throws Exception {
        MainActivity activity = launch();
        page(activity).callFromPage("SDKAdButtonShow", "revive");
        assertTrue(reported("allin_sdk_ad_button_show"));
    }

    @Test
    public void bannerShowsAtTheBottomHidesAndShowsAgain() throws Exception {
        MainActivity activity = launch();
        // The bytedance banner view reads "bytedance banner" plus its code id, so finding that
        // text finds the banner.
        String label = "bytedance banner YOUR_BYTEDANCE_BANNER_ID";
        waitFor(() -> loads("bytedance:YOUR_BYTEDANCE_BANNER_ID") > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int preloaded = loads("bytedance:YOUR_BYTEDANCE_BANNER_ID");
        page(activity).callFromPage("SDKShowBanner", "home");
        waitFor(() -> text(activity.getWindow().getDecorView(), label) != null
                && text(activity.getWindow().getDecorView(), label).getVisibility() == View.VISIBLE);
        View banner = text(activity.getWindow().getDecorView(), label);
        assertEquals(preloaded, loads("bytedance:YOUR_BYTEDANCE_BANNER_ID"));
        assertEquals(Gravity.BOTTOM | Gravity.CENTER, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        // Closing and showing change the same view's visibility at once, with no looper idle and
        // no new view.
        page(activity).callFromPage("SDKCloseBanner", "home");
        assertEquals(View.GONE, banner.getVisibility());
        page(activity).callFromPage("SDKShowBanner", "home");
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void splashAdShowsOnTheSecondLaunchOnly() throws Exception {
        // The first launch must start no splash even after a second of looper time. The second
        // launch loads code 804 exactly once and starts SplashContainActivity.
        launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(startedSplash());

        launch();
        waitFor(() -> loads("bytedance:804") == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent splash = startedSplash();
        // The recorded intent is built into a real SplashContainActivity, which must show the 804
        // splash, finish within four seconds of looper time and log a single "Splash onAdClose".
        SplashContainActivity container = Robolectric.buildActivity(SplashContainActivity.class, splash).setup().get();
        assertTrue(text(container.getWindow().getDecorView(), "bytedance splash 804") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(container.isFinishing());
        assertEquals(1, count("Splash onAdClose"));
    }

    @Test
    public void splashFinishedFromABackgroundThreadClosesItsActivity() throws Exception {
        // The holder may always start activities and does nothing on activity create, so onFinish
        // is the only behaviour under test.
        BaseHolderSplash holder = new BaseHolderSplash(new ADCell()) {
            protected boolean canStartActivity() {
                return true;
            }

            protected void onActivityCreate(Activity activity) {
            }
        };
        SplashContainActivity container = Robolectric.buildActivity(SplashContainActivity.class).setup().get();
        // onFinish runs off the main thread. Idling the main looper after join lets whatever it
        // posted there run before the finishing check.
        Thread background = new Thread(holder::onFinish);
        background.start();
        background.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(container.isFinishing());
    }
}
