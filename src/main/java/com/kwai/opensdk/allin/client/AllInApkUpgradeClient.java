package com.kwai.opensdk.allin.client;

import android.app.Activity;
import android.os.Environment;
import android.os.StatFs;

import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.AllInUpdateManager;

import java.io.File;

/**
 * The steps of the APK upgrade the upgrade dialogs ask for: download, install, and their cancels.
 */
public class AllInApkUpgradeClient {

    public static void gotoDownloadApk(Activity activity) {
        AllInUpdateManager.getInstance().downloadApk(activity);
    }

    public static void gotoInstallApk(Activity activity) {
        AllInUpdateManager.getInstance().installApk(activity);
    }

    /**
     * Stops the download; a non-forced upgrade then goes on with what was waiting for it.
     */
    public static void cancelGotoDownloadApk(Activity activity) {
        AllInUpdateManager.getInstance().pauseDownload();
    }

    public static void cancelGotoInstallApk(Activity activity) {
        AllInUpdateManager.getInstance().runPendingAction();
    }

    /**
     * Free bytes where the APK is saved (the public Downloads directory), 0 when unknown.
     */
    public static long getSdcardFreeSpace() {
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!dir.exists()) {
                dir = Environment.getExternalStorageDirectory();
            }
            return new StatFs(dir.getPath()).getAvailableBytes();
        } catch (Exception e) {
            Flog.e("AllInApkUpgradeClient", "free space unknown: " + e.getMessage());
            return 0;
        }
    }
}
