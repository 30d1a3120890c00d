package com.my.sytem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListener;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListenerImpl;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/** MainActivity's own jobs as the game page sees them, with the app built from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void server() {
        StandInServer.startForTests();
    }

    private static EgretNativeAndroid page(Activity activity) {
        return EgretNativeAndroid.of(activity);
    }

    /**
     * android.R.id.content is the activity's content frame, where the game layout and the splash
     * image are added.
     */
    private static ViewGroup content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void splashCoversTheGameUntilThePageStopsIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://res.game-studio.example/emo2_ks/index.html?pf=KSBanner", page(activity).getUrl());
        // The game's root layout is child 0 and the splash image is child 1 above it, so the
        // splash covers the game.
        assertSame(page(activity).getRootFrameLayout(), content(activity).getChildAt(0));
        ImageView splash = (ImageView) content(activity).getChildAt(1);
        assertEquals(R.drawable.splash, shadowOf(splash.getDrawable()).getCreatedFromResId());

        // SDKStopSplash removes the splash image, leaving the game layout as the only child.
        page(activity).callFromPage("SDKStopSplash", "");
        assertEquals(1, content(activity).getChildCount());
    }

    @Test
    public void pageGetsDeviceInfoAndLoginParams() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page(activity).callFromPage("SDKInitNative", "");
        // The sent value joins width, height and status bar height in pixels with underscores.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // 24 px: the system status bar height at mdpi (the navigation bar's 48 px is not sent).
        assertEquals(Collections.singletonList(metrics.widthPixels + "_" + metrics.heightPixels + "_24"),
                page(activity).getSent("initDeviceInfo"));

        // The SDK's init success came first (in onCreate): nothing goes until the page asks.
        assertTrue(page(activity).getSent("loginToJS").isEmpty());
        page(activity).callFromPage("SDKLoginNative", "");
        // The login answer is "ks_" followed by the device id, with "3" appended.
        assertEquals(Collections.singletonList("ks_" + DataUtil.getDeviceId() + "3"), page(activity).getSent("loginToJS"));
    }

    @Test
    public void withoutNetworkTheSplashWaitsAndTheGameLoadsOnceTheNetworkIsBack() {
        // With no active network at create, the app toasts, the content frame starts with the
        // splash image, and 1.5 s of looper time later no URL has been loaded.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("没有可用的网络", ShadowToast.getTextOfLatestToast());
        assertTrue(content(activity).getChildAt(0) instanceof ImageView);
        idle(1500);
        assertNull(page(activity).getUrl());

        // Once connected, the URL is not loaded at idle(0); only the following 1.5 s lets the
        // check run, load the game, toast the recovery and put the game layout first.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        idle(0);
        assertNull(page(activity).getUrl());
        idle(1500);
        assertEquals("https://res.game-studio.example/emo2_ks/index.html?pf=KSBanner", page(activity).getUrl());
        assertEquals("网络恢复，正在进入游戏", ShadowToast.getTextOfLatestToast());
        assertSame(page(activity).getRootFrameLayout(), content(activity).getChildAt(0));
    }

    @Test
    public void theNetworkCheckStartsAgainWhenTheActivityResumes() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The activity is stopped while offline and the network returns while it is stopped. For
        // the URL to be loaded 1.5 s after resume, resuming has to start the check again.
        controller.pause().stop();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        controller.restart().start().resume();
        idle(1500);
        assertEquals("https://res.game-studio.example/emo2_ks/index.html?pf=KSBanner", page(controller.get()).getUrl());
    }

    @Test
    public void vibratorStartsThePatternOnOneAndStopsOnAnythingElse() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        // Message "1" starts the 500/1000/500/1000 ms pattern repeating from index 0; any other
        // message, here "0", stops it.
        page(activity).callFromPage("SDKCallVibrator", "1");
        assertArrayEquals(new long[]{500, 1000, 500, 1000}, vibrator.getPattern());
        assertEquals(0, vibrator.getRepeat());
        assertTrue(vibrator.isVibrating());

        page(activity).callFromPage("SDKCallVibrator", "0");
        assertFalse(vibrator.isVibrating());
    }

    /** Refuses System.exit so the test JVM lives on; records the status. */
    private static final class ExitTrap extends SecurityManager {
        /**
         * Stays null until System.exit is attempted, then holds the exit code.
         */
        Integer status;

        /**
         * Allows every other permission check, so installing this manager affects only exit.
         */
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            // The status is recorded before throwing so it survives the refused exit; the
            // exception unwinds the click that called exit.
            this.status = status;
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void backKeyAsksBeforeExitingThroughTheSdk() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The exit dialog appears on ACTION_DOWN alone, without a matching ACTION_UP.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("你确定退出游戏吗？", shadowOf(dialog).getMessage().toString());
        // The neutral button dismisses the dialog, and after idling the activity is still running.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The manager is installed only after the dialog is shown and removed in finally, since it
        // is JVM-wide and would otherwise refuse exit for every later test.
        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(0);
        } catch (SecurityException refused) {
            // System.exit(0) after finish()
        } finally {
            System.setSecurityManager(null);
        }
        // Status 0 shows exit was attempted with code 0.
        assertEquals(Integer.valueOf(0), trap.status);
        assertTrue(activity.isFinishing());
        // One more idle lets the SDK's exit answer arrive; the listener logs it as EXIT_CONFIRM
        // under the MainActivity tag.
        idle(0);
        boolean exitConfirmed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            exitConfirmed |= "EXIT_CONFIRM".equals(item.msg);
        }
        assertTrue("the SDK's exit answer (4001) reached the listener", exitConfirmed);
    }

    @Test
    public void activityCallbacksAreHandedToTheSdk() {
        // Each callback is recorded as text so that order and arguments are compared in one
        // assertion. The listener is removed in finally so it does not stay registered for later
        // tests.
        final List<String> seen = new ArrayList<>();
        ActivityLifeCycleListener listener = new ActivityLifeCycleListenerImpl() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                seen.add("result " + requestCode + " " + resultCode);
            }

            @Override
            public void onNewIntent(Activity activity, Intent intent) {
                seen.add("intent " + intent.getAction());
            }

            @Override
            public void onRestart(Activity activity) {
                seen.add("restart");
            }

            @Override
            public void onConfigurationChanged(Activity activity, Configuration newConfig) {
                seen.add("configuration " + newConfig.orientation);
            }

            @Override
            public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
                seen.add("permissions " + requestCode + " " + permissions[0] + " " + grantResults[0]);
            }
        };
        GlobalData.addActivityLifeCycleListener(listener);
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            // onActivityResult and onRequestPermissionsResult are called on the activity directly;
            // the other callbacks come from the controller driving the lifecycle.
            activity.onActivityResult(7, Activity.RESULT_OK, new Intent());
            controller.newIntent(new Intent("game.open"));
            // Only the restart step is recorded, because this listener overrides no pause or stop
            // callbacks.
            controller.pause().stop().restart();
            Configuration landscape = new Configuration(activity.getResources().getConfiguration());
            landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
            controller.configurationChange(landscape);
            activity.onRequestPermissionsResult(9, new String[]{"android.permission.VIBRATE"}, new int[]{0});
            // Activity.RESULT_OK is -1, hence "result 7 -1".
            assertEquals(Arrays.asList("result 7 -1", "intent game.open", "restart",
                    "configuration " + Configuration.ORIENTATION_LANDSCAPE,
                    "permissions 9 android.permission.VIBRATE 0"), seen);
        } finally {
            GlobalData.removeActivityLifeCycleListener(listener);
        }
    }
}
