package com.kwai.opensdk.allin.internal.manager;

import static com.kwai.opensdk.allin.internal.view.Screen.find;
import static com.kwai.opensdk.allin.internal.view.Screen.waitForDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.os.Environment;
import android.widget.ProgressBar;

import com.my.sytem.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import standin.StandInServer;
import standin.WebEndpoints;

/** The APK upgrade the SDK offers at start when the server publishes a newer version. */
@RunWith(RobolectricTestRunner.class)
public class AllInUpdateManagerTest {

    private static final byte[] APK = new byte[300 * 1024];

    @BeforeClass
    public static void publishNewerVersion() {
        StandInServer.startForTests();
        new Random(7).nextBytes(APK);
        WebEndpoints.releases.put("ks_game_demo_10001",
                new WebEndpoints.Release("com.my.sytem", 2, "2.0", "修复已知问题", false, APK));
    }

    private static void freeSpace(long bytes) {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        ShadowStatFs.registerStats(downloads, (int) (bytes / 4096) + 1, (int) (bytes / 4096), (int) (bytes / 4096));
    }

    @Test
    public void newerVersionIsOfferedDownloadedWithProgressAndThenInstallIsOffered() throws Exception {
        freeSpace(64L << 20);
        Robolectric.buildActivity(MainActivity.class).setup();

        Dialog tip = waitForDialog("修复已知问题");
        find(tip.getWindow().getDecorView(), "立即更新").performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        ProgressBar bar = progress.getWindow().getDecorView().findViewWithTag("progress_bar");

        Dialog install = waitForDialog("立即安装");
        assertNotNull(find(install.getWindow().getDecorView(), "新版本已下载完成"));
        assertEquals(100, bar.getProgress());
        File apk = new File(AllInUpdateManager.getInstance().getApkFilePath());
        assertEquals("com.my.sytem_2_2.0.apk", apk.getName());
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void tooLittleFreeSpaceShowsTheInsufficientSpaceDialogInstead() throws Exception {
        freeSpace(100 * 1024);
        Robolectric.buildActivity(MainActivity.class).setup();

        Dialog dialog = waitForDialog("存储空间不足");
        assertNotNull(find(dialog.getWindow().getDecorView(), "300"));
    }
}
