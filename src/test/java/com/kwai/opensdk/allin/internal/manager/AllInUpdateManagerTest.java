package com.kwai.opensdk.allin.internal.manager;

import static com.kwai.opensdk.allin.internal.view.Screen.dialogWith;
import static com.kwai.opensdk.allin.internal.view.Screen.find;
import static com.kwai.opensdk.allin.internal.view.Screen.waitForDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ProgressBar;

import com.kwai.opensdk.allin.internal.upgrade.VersionInfo;
import com.kwai.opensdk.allin.internal.upgrade.dialog.DownloadProgressDialog;
import com.kwai.opensdk.allin.internal.upgrade.dialog.PermissionTipDialog;
import com.my.sytem.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import standin.StandInServer;
import standin.WebEndpoints;

/** The APK upgrade the SDK offers at start when the server publishes a newer version. */
@RunWith(RobolectricTestRunner.class)
public class AllInUpdateManagerTest {

    private static byte[] apk;

    @BeforeClass
    public static void start() throws Exception {
        // Published before any test, so the SDK finds the release when MainActivity starts.
        publishNewerVersion();
    }

    /** The server publishes version 2 of this app; its package is the app's own resource package. */
    static byte[] publishNewerVersion() throws Exception {
        StandInServer.startForTests();
        Properties config = new Properties();
        // The Android test config names the app's resource APK; its bytes become the package the
        // release serves.
        config.load(AllInUpdateManagerTest.class.getResourceAsStream("/com/android/tools/test_config.properties"));
        apk = Files.readAllBytes(new File(config.getProperty("android_resource_apk")).toPath());
        // Keyed by the app id the SDK asks with; package com.my.sytem, version code 2, version
        // name "2.0".
        WebEndpoints.releases.put("ks_game_demo_10001",
                new WebEndpoints.Release("com.my.sytem", 2, "2.0", "修复已知问题", false, apk));
        return apk;
    }

    /** Free bytes where the APK goes (the public Downloads directory). */
    static void freeSpace(long bytes) {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // ShadowStatFs counts 4096-byte blocks: 64 MiB gives 16384 free and available blocks out
        // of 16385. Integer division rounds down, so up to 4095 bytes fewer than asked may be
        // reported.
        ShadowStatFs.registerStats(downloads, (int) (bytes / 4096) + 1, (int) (bytes / 4096), (int) (bytes / 4096));
    }

    @Test
    public void newerVersionIsOfferedDownloadedWithProgressRetriedAfterAFailureAndThenInstalled() throws Exception {
        // 64 MiB free, so the space check passes.
        freeSpace(64L << 20);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Dialog tip = waitForDialog("修复已知问题");
        // Removing the release makes the coming download fail; the entry is kept so it can be
        // restored.
        WebEndpoints.Release release = WebEndpoints.releases.remove("ks_game_demo_10001");
        find(tip.getWindow().getDecorView(), "立即更新").performClick();
        // The progress dialog is the latest one after the tap; its bar is kept to check the final
        // value.
        Dialog progress = ShadowDialog.getLatestDialog();
        ProgressBar bar = progress.getWindow().getDecorView().findViewWithTag("progress_bar");
        // The APK is gone from the server: the download fails and can be continued once it is back.
        waitForDialog("下载失败");
        WebEndpoints.releases.put("ks_game_demo_10001", release);
        find(progress.getWindow().getDecorView(), "继续下载").performClick();

        Dialog install = waitForDialog("立即安装");
        assertNotNull(find(install.getWindow().getDecorView(), "新版本已下载完成"));
        // After the continued download the bar stands at 100.
        assertEquals(100, bar.getProgress());
        File file = new File(AllInUpdateManager.getInstance().getApkFilePath());
        // The file name joins package, version code and version name with underscores.
        assertEquals("com.my.sytem_2_2.0.apk", file.getName());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

        find(install.getWindow().getDecorView(), "立即安装").performClick();
        ShadowLooper.idleMainLooper();
        Intent installer = null;
        // Drains every started intent and keeps the last ACTION_VIEW one, which is the installer.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            installer = Intent.ACTION_VIEW.equals(started.getAction()) ? started : installer;
        }
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The APK is shared through the app's FileProvider, whose authority is the package name
        // plus ".allin.fileprovider".
        assertEquals("com.my.sytem.allin.fileprovider", installer.getData().getAuthority());
    }

    /** The upgrade dialogs alone: a forced prompt ignores back, and the progress dialog outlives edge input. */
    @Test
    public void forcedPromptsStayAndTheProgressDialogOutlivesNoVersionAndLateProgress() {
        // Only created, with no lifecycle run; it is enough to host the dialogs.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        VersionInfo forced = new VersionInfo();
        forced.setForce(true);
        new PermissionTipDialog(activity).setData(forced, null).show();
        Dialog permissionTip = ShadowDialog.getLatestDialog();
        permissionTip.onBackPressed();
        // A forced prompt stays open after back is pressed.
        assertTrue(permissionTip.isShowing());
        permissionTip.dismiss();

        DownloadProgressDialog noVersion = new DownloadProgressDialog();
        // No version info is given, yet the failure view still appears.
        noVersion.show(null, activity, null);
        noVersion.showDownloadFailed();
        ShadowLooper.idleMainLooper();
        assertNotNull(dialogWith("下载失败"));

        // Progress that arrives as the dialog closes is dropped with it.
        noVersion.dismiss();
        // Progress after dismissal; the test passes as long as this and the idle throw nothing.
        noVersion.setProgress(42);
        ShadowLooper.idleMainLooper();
    }
}
