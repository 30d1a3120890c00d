/*
 * Runs ADApi end to end on Robolectric against StandInServer's ad endpoints. The class setup maps
 * three channel ids to apps, ties each named position to a drift, adds a promoted game and makes
 * slot 703 never answer. start() builds an activity, registers the positions, sets the config and
 * waits until the bytedance and kwai channels report init. Each test then shows an ad and compares
 * the exact callback order a Recorder collects. The download test checks instead that two parallel
 * APK downloads each report to their own listener.
 */
package com.kwai.allin.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kwai.allin.ad.base.ViewUtil;
import com.kwai.allin.ad.config.model.SetupConfig;
import com.kwai.allin.ad.guaranteed.impl.GameApkDownloadListener;
import com.kwai.allin.ad.guaranteed.impl.GameApkDownloadManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.AdEndpoints;
import standin.AdNetwork;
import standin.StandInServer;

/** Interaction, full-screen video and the fallback reward video through ADApi's public calls. */
@RunWith(RobolectricTestRunner.class)
public class ADApiTest {

    @BeforeClass
    public static void server() {
        StandInServer.startForTests();
        // The channel ids 1, 2 and 3 are the ones the drift strings below refer to.
        AdEndpoints.channels.put(2, "bt_app");
        AdEndpoints.channels.put(1, "ks_app");
        AdEndpoints.channels.put(3, "gdt_app");
        // From the tests' expectations, each drift gives the position number, a channel id and a
        // slot. Popup's channel 2 leads to bt_app and the bytedance events, fullvideo's channel 1
        // to kwai, and gift's 3:703 to the gdt load the reward test waits for.
        AdEndpoints.drifts.put("popup", "1:2:701");
        AdEndpoints.drifts.put("fullvideo", "2:1:702");
        AdEndpoints.drifts.put("gift", "3:3:703");
        AdEndpoints.promotedGames.add("tetris");
        // Slot 703 never answers, so the gift load can only end by timing out.
        AdNetwork.noAnswer.add("703");
    }

    /** Records what the game is told, e.g. "load bytedance 0", "show kwai". */
    static class Recorder extends OnADSceneListener {
        /**
         * Events are stored in arrival order, so the assertions check sequence as well as
         * presence.
         */
        final List<String> events = new ArrayList<>();

        public void onAdReward(String ch, String slot, int code, String msg) {
            events.add("reward " + ch + " " + code);
        }

        public void onAdCompletion(String ch, int code, String msg) {
            events.add("completion " + ch + " " + code);
        }

        public void onAdLoad(String ch, String slot, int code, String msg, ADHandler handler) {
            events.add("load " + ch + " " + code);
        }

        public void onAdShow(String ch, String slot) {
            events.add("show " + ch);
        }

        public void onAdClick(String ch, String slot) {
            events.add("click " + ch);
        }

        public void onAdClose(String ch, String slot) {
            events.add("close " + ch);
        }
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round sleeps 20 ms of real time, for work on other threads, and advances the main
        // looper by 20 ms, for posted callbacks. That gives at most 500 rounds, roughly ten
        // seconds. The final assert fails if the condition still does not hold.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.call());
    }

    public static TextView text(View view, String text) {
        // The search is depth-first in child order and returns the first exact text match, or
        // null. contentEquals compares characters, so a styled CharSequence still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = text(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Activity start() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ADApi api = ADApi.getApi();
        api.onAppCreate(activity.getApplication());
        api.registerPosition("popup", 1);
        api.registerPosition("fullvideo", 2);
        api.registerPosition("gift", 3);
        api.setupConfig(new SetupConfig("game1", "ks", "market", false, "dev1", null));
        api.init(activity);
        // Only bytedance and kwai are waited for, because the shown tests need exactly those
        // channels.
        waitFor(() -> api.getAllChannelImpl().get("bytedance").isInit() && api.getAllChannelImpl().get("kwai").isInit());
        return activity;
    }

    @Test
    public void interactionAndFullScreenVideoAreShownAndClosed() throws Exception {
        Activity activity = start();
        Recorder popup = new Recorder();
        ADApi.getApi().showAD("popup", popup);
        waitFor(() -> popup.events.contains("show bytedance"));
        // The close control is found by its label inside the activity's own window.
        text(activity.getWindow().getDecorView(), "关闭").performClick();
        waitFor(() -> popup.events.contains("close bytedance"));
        // The interaction ad gives no completion event, only load, show and close.
        assertEquals(Arrays.asList("load bytedance 0", "show bytedance", "close bytedance"), popup.events);

        Recorder video = new Recorder();
        ADApi.getApi().showAD("fullvideo", video);
        waitFor(() -> video.events.contains("show kwai"));
        // Advancing the looper by the video's length lets it play out, so completion is recorded
        // before the close click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdNetwork.videoMs));
        text(activity.getWindow().getDecorView(), "关闭").performClick();
        waitFor(() -> video.events.contains("close kwai"));
        assertEquals(Arrays.asList("load kwai 0", "show kwai", "completion kwai 0", "close kwai"), video.events);
    }

    @Test
    public void rewardFallsBackToThePromotedGameAfterTimeoutAndItsApkDownloadsAndInstalls() throws Exception {
        Activity activity = start();
        Recorder gift = new Recorder();
        ADApi.getApi().showAD("gift", gift);
        waitFor(() -> AdNetwork.loads.contains("gdt:703"));
        // Ten seconds of looper time passes the gdt load's timeout, which triggers the guaranteed
        // fallback for the promoted game.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> gift.events.contains("show guaranteed"));
        assertEquals(Arrays.asList("load guaranteed 0", "show guaranteed"), gift.events);

        TextView download = activity.findViewById(ViewUtil.getId(activity, "download_bt"));
        final List<String> texts = new ArrayList<>();
        // Every text change of the download button is recorded so the progress and the final label
        // can be checked afterwards.
        download.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                texts.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        download.performClick();
        waitFor(() -> texts.contains("立即安装"));
        // The texts list is passed as the message, so a failure shows every label the button went
        // through.
        assertTrue(texts.toString(), texts.contains("100%"));
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        // Install is requested as an APK MIME type with a content URI from the guaranteed
        // FileProvider authority.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.my.sytem.guaranteed.fileprovider", install.getData().getAuthority());

        // Once sixteen more seconds have passed, the expected order places completion and reward
        // before the close click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        activity.findViewById(ViewUtil.getId(activity, "tv_close")).performClick();
        waitFor(() -> gift.events.contains("close guaranteed"));
        assertEquals(Arrays.asList("load guaranteed 0", "show guaranteed", "completion guaranteed 0",
                "reward guaranteed 0", "close guaranteed"), gift.events);
    }

    /** Records a download's outcome. */
    static class Download implements GameApkDownloadListener {
        final List<String> events = new ArrayList<>();

        public void onProgress(int progress) {
        }

        public void onFinish() {
            events.add("finish");
        }

        public void onError() {
            events.add("error");
        }
    }

    @Test
    public void twoApkDownloadsEachTellTheirOwnListener() throws Exception {
        Activity activity = start();
        Download chess = new Download();
        Download go = new Download();
        // A hash the files don't have: both downloads finish, and neither is installed.
        GameApkDownloadManager.getInstance().startDownloadGame(activity, "game_chess", "https://cdn.example/ad/apk?name=chess", "0", chess);
        GameApkDownloadManager.getInstance().startDownloadGame(activity, "game_go", "https://cdn.example/ad/apk?name=go", "0", go);
        // The wait is on the combined count of two events, then each list is checked on its own.
        // That shows each download called back only its own listener, and only once.
        waitFor(() -> chess.events.size() + go.events.size() == 2);
        assertEquals(Arrays.asList("finish"), chess.events);
        assertEquals(Arrays.asList("finish"), go.events);
    }
}
