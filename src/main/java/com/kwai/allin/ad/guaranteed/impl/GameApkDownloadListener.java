package com.kwai.allin.ad.guaranteed.impl;

/**
 * Told how the download of a promoted game goes.
 */
public interface GameApkDownloadListener {

    /** Percent downloaded, 0 to 100. */
    void onProgress(int progress);

    void onFinish();

    void onError();
}
