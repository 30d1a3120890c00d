/*
 * Sets the free space in the Downloads directory to half the size of the published APK, then
 * starts the game activity. The SDK must show the insufficient-space dialog with the APK's size
 * instead of the upgrade tip.
 */
package com.kwai.opensdk.allin.internal.manager;

import static com.kwai.opensdk.allin.internal.view.Screen.find;
import static com.kwai.opensdk.allin.internal.view.Screen.waitForDialog;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;

import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.my.sytem.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The upgrade when the new version does not fit in the free space. */
@RunWith(RobolectricTestRunner.class)
public class AllInUpdateManagerSpaceTest {

    private static byte[] apk;

    @BeforeClass
    public static void start() throws Exception {
        apk = AllInUpdateManagerTest.publishNewerVersion();
    }

    @Test
    public void tooLittleFreeSpaceShowsTheInsufficientSpaceDialogInsteadOfTheTip() throws Exception {
        // Half the APK's length, so the download cannot fit.
        AllInUpdateManagerTest.freeSpace(apk.length / 2);
        Robolectric.buildActivity(MainActivity.class).setup();

        Dialog dialog = waitForDialog("存储空间不足");
        // The dialog states the APK's size as DataUtil.getFileSizeStr formats it.
        assertNotNull(find(dialog.getWindow().getDecorView(), DataUtil.getFileSizeStr(apk.length)));
        // The release's text is absent from the latest dialog, so the upgrade tip was never shown.
        assertNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "修复已知问题"));
    }
}
