/*
 * Runs the default upgrade UI by answering upgrade client callbacks with the update tip,
 * insufficient space, download progress and install dialogs, and it passes the user's choices back
 * to AllInApkUpgradeClient. The usual path is this: onApkNeedDownload shows the tip or the space
 * warning, startUpdate swaps it for the progress dialog and starts the download, progress
 * callbacks update that dialog, and onApkDownloadComplete replaces it with the install tip.
 * DownloadProgressDialog and InstallTipDialog call back into startUpdate, cancelDownload,
 * showInstallDialog and cancelInstall. A new dialog is built only when its reference is null or
 * cleared.
 */
package com.kwai.opensdk.allin.internal.upgrade;

import android.app.Activity;

import com.kwai.opensdk.allin.client.AllInApkUpgradeClient;
import com.kwai.opensdk.allin.client.listener.AllInApkUpgradeListener;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.upgrade.dialog.DownloadProgressDialog;
import com.kwai.opensdk.allin.internal.upgrade.dialog.InsufficientSpaceDialog;
import com.kwai.opensdk.allin.internal.upgrade.dialog.InstallTipDialog;
import com.kwai.opensdk.allin.internal.upgrade.dialog.UpdateTipDialog;

import java.lang.ref.WeakReference;

public class DefaultApkUpgradeListener implements AllInApkUpgradeListener {

    /**
     * The dialogs are held through WeakReferences, so this listener does not keep them alive;
     * clear() only forgets a dialog and never dismisses it.
     */
    private WeakReference<InstallTipDialog> installDialogRef;
    private WeakReference<DownloadProgressDialog> downloadDialogRef;
    private WeakReference<UpdateTipDialog> updateTipDialogRef;

    private WeakReference<InsufficientSpaceDialog> storageDialogRef;

    /**
     * Shows the progress dialog on the main activity, or on the last tracked activity if there is
     * none. If neither exists, no progress dialog appears but the download still starts;
     * gotoDownloadApk always receives the main activity, which may be null on that fallback path.
     */
    public void startUpdate(VersionInfo versionInfo) {
        if (versionInfo == null) {
            return;
        }
        if (updateTipDialogRef != null && updateTipDialogRef.get() != null) {
            updateTipDialogRef.get().dismiss();
            updateTipDialogRef.clear();
        }
        // check downloadDialogRef
        if (downloadDialogRef == null || downloadDialogRef.get() == null) {
            DownloadProgressDialog downloadProgressDialog = new DownloadProgressDialog();
            Activity mainActivity = GlobalData.getMainActivity();
            if (mainActivity == null) {
                mainActivity = ActivityLifeCycleManager.getInstance().getLastActivity();
            }
            if (mainActivity != null) {
                downloadProgressDialog.show(versionInfo, mainActivity, this);
                downloadDialogRef = new WeakReference<>(downloadProgressDialog);
            }
        }
        AllInApkUpgradeClient.gotoDownloadApk(GlobalData.getMainActivity());
    }

    /**
     * When this is called from the install tip's own confirm button, installDialogRef still holds
     * that tip, so no second tip is created and only the install is started.
     */
    public void showInstallDialog(VersionInfo versionInfo) {
        if (downloadDialogRef != null && downloadDialogRef.get() != null) {
            downloadDialogRef.get().dismiss();
            downloadDialogRef.clear();
        }
        if (installDialogRef == null || installDialogRef.get() == null) {
            InstallTipDialog installTipDialog = new InstallTipDialog(GlobalData.getMainActivity())
                    .setData(versionInfo, this);
            installDialogRef = new WeakReference<>(installTipDialog);
            installTipDialog.show();
        }
        AllInApkUpgradeClient.gotoInstallApk(GlobalData.getMainActivity());
    }

    /**
     * This is called from the install tip's dismiss listener, so the dialog is already closing; it
     * is only forgotten here.
     */
    public void cancelInstall() {
        if (installDialogRef != null && installDialogRef.get() != null) {
            installDialogRef.clear();
        }
        AllInApkUpgradeClient.cancelGotoInstallApk(GlobalData.getMainActivity());
    }

    /**
     * This is called when the user closes the progress dialog; all three references are dropped so
     * that the next upgrade attempt builds new dialogs.
     */
    public void cancelDownload() {
        if (storageDialogRef != null && storageDialogRef.get() != null) {
            storageDialogRef.clear();
        }
        if (updateTipDialogRef != null && updateTipDialogRef.get() != null) {
            updateTipDialogRef.clear();
        }
        if (downloadDialogRef != null && downloadDialogRef.get() != null) {
            downloadDialogRef.clear();
        }
        AllInApkUpgradeClient.cancelGotoDownloadApk(GlobalData.getMainActivity());
    }

    @Override
    public void onApkDownloadComplete(VersionInfo versionInfo) {
        // A reachable progress dialog means the user watched the download. That dialog is closed
        // and the install is started before the install tip is shown.
        if (downloadDialogRef != null && downloadDialogRef.get() != null) {
            downloadDialogRef.get().dismiss();
            downloadDialogRef.clear();
            AllInApkUpgradeClient.gotoInstallApk(GlobalData.getMainActivity());
        }
        if (installDialogRef == null || installDialogRef.get() == null) {
            InstallTipDialog installTipDialog = new InstallTipDialog(GlobalData.getMainActivity())
                    .setData(versionInfo, this);
            installDialogRef = new WeakReference<>(installTipDialog);
            installTipDialog.show();
        }
    }

    @Override
    public void onDownloadProgress(int progress) {
        // Progress that arrives after the progress dialog was closed or collected is dropped.
        if (downloadDialogRef != null && downloadDialogRef.get() != null) {
            downloadDialogRef.get().setProgress(progress);
        }
    }

    @Override
    public void onDownloadFaild() {
        if (downloadDialogRef != null && downloadDialogRef.get() != null) {
            downloadDialogRef.get().showDownloadFailed();
        }
    }

    @Override
    public void onDownloadWaiting() {
        if (downloadDialogRef != null && downloadDialogRef.get() != null) {
            downloadDialogRef.get().refreshProgressText();
        }
    }

    @Override
    public void onApkNeedDownload(VersionInfo versionInfo) {
        // Free space is compared directly with the reported size. For example, a size of 500
        // against 300 free shows the space dialog instead of the update tip.
        if (AllInApkUpgradeClient.getSdcardFreeSpace() < versionInfo.getSize()) {
            if (storageDialogRef == null || storageDialogRef.get() == null) {
                InsufficientSpaceDialog insufficientSpaceDialog = new InsufficientSpaceDialog(GlobalData.getMainActivity());
                insufficientSpaceDialog.setData(versionInfo, this);
                insufficientSpaceDialog.show();
                storageDialogRef = new WeakReference<>(insufficientSpaceDialog);
            }
        } else {
            // The tip is shown only while no progress dialog and no tip are reachable, so a
            // repeated callback during a download does not stack dialogs. Force and optional
            // upgrades get the same tip built from versionInfo.
            if (downloadDialogRef == null || downloadDialogRef.get() == null) {
                if (downloadDialogRef == null || downloadDialogRef.get() == null) {
                    if (updateTipDialogRef == null || updateTipDialogRef.get() == null) {
                        Flog.w("DefaultApkUpgradeListen", "startUpdate show updateTipdialog");
                        if (versionInfo.isForce()) {
                            UpdateTipDialog updateTipDialog = new UpdateTipDialog(GlobalData.getMainActivity())
                                    .setData(versionInfo, this);
                            updateTipDialog.show();
                            updateTipDialogRef = new WeakReference<>(updateTipDialog);
                        } else {
                            UpdateTipDialog updateTipDialog = new UpdateTipDialog(GlobalData.getMainActivity())
                                    .setData(versionInfo, this);
                            updateTipDialog.show();
                            updateTipDialogRef = new WeakReference<>(updateTipDialog);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onForceUpgradeFailNoStorePermission(VersionInfo versionInfo) {
    }

    @Override
    public void onWithoutForceUpgrade() {
        // When no forced upgrade is needed, nothing is shown; the event is only logged.
        Flog.v("DefaultApkUpgradeListen", " onDontNeedUpgrade");
    }
}
