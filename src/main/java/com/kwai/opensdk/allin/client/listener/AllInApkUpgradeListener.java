package com.kwai.opensdk.allin.client.listener;

import com.kwai.opensdk.allin.internal.upgrade.VersionInfo;

/**
 * Steps of an app upgrade: whether one is needed, and the download of the new package.
 */
public interface AllInApkUpgradeListener {
    void onForceUpgradeFailNoStorePermission(VersionInfo versionInfo);

    void onWithoutForceUpgrade();

    void onApkDownloadComplete(VersionInfo versionInfo);

    void onApkNeedDownload(VersionInfo versionInfo);

    void onDownloadWaiting();

    void onDownloadProgress(int progress);

    void onDownloadFaild();
}
