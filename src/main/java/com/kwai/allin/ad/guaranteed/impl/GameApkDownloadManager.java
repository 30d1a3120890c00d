/*
 * Downloads guaranteed-ad game APKs with FileDownloader into the app's external files directory,
 * names each file after the MD5 digest of its URL, then checks the file's digest and opens the
 * system installer. startDownloadGame builds the task and a listener that sends percentages to a
 * weakly held callback and saves the last percentage in shared preferences under the same digest
 * key. getProgress reads that saved value while the downloader does not yet know the total size. A
 * request made while offline is appended to a JSON list in shared preferences, and
 * onNetWorkConnect replays that list. An entry leaves the list once progress arrives for a
 * download started with network, or once its download completes.
 */
package com.kwai.allin.ad.guaranteed.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.kwai.allin.ad.ADApi;
import com.kwai.allin.ad.Statistics;
import com.kwai.allin.ad.base.AppUtil;
import com.kwai.allin.ad.base.NetworkUtil;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 专门下载游戏融合广告的下载管理
 */
public class GameApkDownloadManager {
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly constructed instance.
     */
    private volatile static GameApkDownloadManager sInstance;
    /**
     * Preference key whose value is a JSON array of {url, md5, appId} objects queued while there
     * was no network.
     */
    private static final String KEY_WAITING_DOWNLOAD_URLS = "key_waiting_download_url";

    /**
     * 禁用构造方法
     */
    private GameApkDownloadManager() {
    }

    public static GameApkDownloadManager getInstance() {

        if (sInstance == null) {

            synchronized (GameApkDownloadManager.class) {

                if (sInstance == null)
                    sInstance = new GameApkDownloadManager();
            }
        }

        return sInstance;
    }

    /**
     * 获取单个文件的下载进度
     *
     * @param context 上下文
     * @param url     文件url
     * @return 进度百分比
     */
    public int getProgress(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return 0;
        }
        // Creating a task for the same url and path gives the id of any existing download, and the
        // task is never started, so this only looks up state.
        final int downloadId = FileDownloader.getImpl().create(url)
                .setPath(getFilePath(context, url)).getId();

        // A total of zero or less means the downloader has no size yet, so the percentage last
        // saved by the progress callback is used instead.
        if (FileDownloader.getImpl().getTotal(downloadId) <= 0) {
            return AppUtil.getSPValue(context, FileUtils.getMd5Digest(url));
        } else {
            // Multiplying as a long before dividing keeps big files from overflowing an int, for
            // example 150 MB of 300 MB gives 50.
            return (int) (FileDownloader.getImpl().getSoFar(downloadId) * 100L
                    / FileDownloader.getImpl().getTotal(downloadId));
        }
    }


    /**
     * Uses the same url and path as startDownloadGame, so the status matches the task that method
     * started.
     */
    public int getStatus(Context context, String url) {
        return FileDownloader.getImpl().getStatus(url, getFilePath(context, url));
    }

    /**
     * 开始下载游戏
     */
    public void startDownloadGame(final Context context, String appId, final String url, final String md5, GameApkDownloadListener gameListener) {
        //没有网络，就把该条url存起来
        final boolean needRemoveDownloadingUrl = NetworkUtil.hasNetwork(context);
        // The request is queued only when offline. The same flag later decides whether the first
        // progress callback clears the queued entry, so a replayed download started with network
        // drops its entry once bytes arrive.
        if (!needRemoveDownloadingUrl) {
            addWaitingDownloadUrl(context, appId, url, md5);
        }
        // Two automatic retries run before error() is called.
        BaseDownloadTask task = FileDownloader.getImpl().create(url).setAutoRetryTimes(2)
                .setPath(getFilePath(context, url));
        // 每个下载只回调自己的监听
        final WeakReference<GameApkDownloadListener> listenerRef = new WeakReference<>(gameListener);
        // Key for the saved percentage, also read by getProgress.
        final String fileKey = FileUtils.getMd5Digest(url);
        final long startTimeStamp = System.currentTimeMillis();
        FileDownloadLargeFileListener listener = new FileDownloadLargeFileListener() {

            // Per-download state, since each call creates its own listener instance.
            boolean hasRemoveWaitingDownloadUrl = false;
            // Time of the last saved percentage, used to limit preference writes.
            long lastSaveProgressTime = 0L;

            @Override
            protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {

            }

            @Override
            protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                if (listenerRef != null && listenerRef.get() != null) {
                    // An unknown total returns from the whole callback, so this call also skips
                    // saving progress and clearing the queue.
                    if (totalBytes <= 0) {
                        return;
                    }
                    listenerRef.get().onProgress((int) (soFarBytes * 100L / totalBytes));
                }
                // Saves at most about once every 500 ms, using an apply-style write.
                if (totalBytes > 0 && System.currentTimeMillis() - lastSaveProgressTime > 500) {
                    AppUtil.saveSPApply(context, fileKey, (int) (soFarBytes * 100L / totalBytes));
                    lastSaveProgressTime = System.currentTimeMillis();
                }
                if (needRemoveDownloadingUrl && !hasRemoveWaitingDownloadUrl) {
                    removeWaitingDownloadUrl(context, url);
                    hasRemoveWaitingDownloadUrl = true;
                }
            }

            @Override
            protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {

            }

            @Override
            protected void completed(BaseDownloadTask task) {

                // Resetting the saved value to 0 means getProgress falls back to 0 once the
                // downloader forgets the total.
                AppUtil.saveSPApply(context, fileKey, 0);
                removeWaitingDownloadUrl(context, url);
                // The expected digest is checked inside gotoInstallApk, and a file that does not
                // match is deleted there instead of installed.
                gotoInstallApk(ADApi.getApi().getMainActivity(), md5, getFilePath(context, url));

                Statistics.reportGuaranteedAdApkDownloadSuccess(
                        appId,
                        md5,
                        startTimeStamp
                );

                if (listenerRef != null && listenerRef.get() != null)
                    listenerRef.get().onFinish();
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                if (listenerRef != null && listenerRef.get() != null)
                    listenerRef.get().onError();
                AppUtil.saveSPApply(context, fileKey, 0);

                // The failure is reported with code -1. Appending "" turns a null message into the
                // text "null".
                Statistics.reportGuaranteedAdApkDownloadFailed(
                        appId,
                        md5,
                        -1,
                        e.getMessage() + "");
            }

            @Override
            protected void warn(BaseDownloadTask task) {

            }
        };
        task.setListener(listener);
        // Replacing the listener by id makes a task already running for this url and path report
        // to this new listener.
        FileDownloader.getImpl().replaceListener(task.getId(), listener);
        task.start();
    }

    /**
     * Returns "" for a null context or empty url; otherwise the path is <external files dir>/<url
     * digest>.apk.
     */
    public String getFilePath(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return "";
        }

        File file = new File(context.getExternalFilesDir(""), FileUtils.getMd5Digest(url) + ".apk");

        return file.getAbsolutePath();
    }

    public void gotoInstallApk(final Activity activity, String md5, String apkFilePath) {
        final File file = new File(apkFilePath);
        // A missing file returns quietly with nothing installed.
        if (!file.exists()) {
            return;
        }
        // The digest is compared only when md5 is non-empty. An empty value skips the check and
        // installs the file anyway.
        String fileMd5 = FileUtils.getFileSign(apkFilePath, "SHA-256");//计算本地文件的SHA-256值
        if (!TextUtils.isEmpty(md5) && !md5.equals(fileMd5)) {//如果文件校验值不一致将本地文件删除
            new File(apkFilePath).delete();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // Sets the file to mode 644. Errors and interrupts are ignored and the install goes
            // ahead.
            final String[] command = {"chmod", "644", file.toString()};
            ProcessBuilder builder = new ProcessBuilder(command);
            Process process = builder.start();
            process.waitFor();
            process.destroy();
        } catch (IOException | InterruptedException ignore) {
        }

        // From Android N a file Uri cannot be passed to another app, so a content Uri is used. Its
        // authority must match the provider declared for this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(activity.getApplication(), activity.getPackageName() + ".guaranteed.fileprovider", file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            // setFlags replaces the flags, so only this branch adds NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        activity.startActivity(intent);
    }

    /**
     * Appends without checking for duplicates, so the same url can be queued more than once. A
     * parse error leaves the stored list unchanged.
     */
    private void addWaitingDownloadUrl(Context context, String sourceId, String url, String md5) {
        String spValue = AppUtil.getSP(context, KEY_WAITING_DOWNLOAD_URLS);
        try {
            JSONObject urlObj = new JSONObject();
            urlObj.put("url", url);
            urlObj.put("md5", md5);
            urlObj.put("appId", sourceId);
            if (TextUtils.isEmpty(spValue)) {
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(urlObj);
                AppUtil.saveSP(context, KEY_WAITING_DOWNLOAD_URLS, jsonArray.toString());
            } else {
                JSONArray jsonArray = new JSONArray(spValue);
                jsonArray.put(urlObj);
                AppUtil.saveSP(context, KEY_WAITING_DOWNLOAD_URLS, jsonArray.toString());
            }
        } catch (Exception e) {//防止解析异常
        }
    }

    /**
     * Rebuilds the array without any entry whose url matches, so all duplicates of that url go at
     * once.
     */
    private void removeWaitingDownloadUrl(Context context, String url) {
        String spValue = AppUtil.getSP(context, KEY_WAITING_DOWNLOAD_URLS);
        if (!TextUtils.isEmpty(spValue)) {
            try {
                JSONArray jsonArray = new JSONArray(spValue);
                JSONArray resultJsonArray = new JSONArray();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String pre = jsonObject.optString("url");
                    if (!pre.equals(url)) {
                        resultJsonArray.put(jsonObject);
                    }
                }
                AppUtil.saveSP(context, KEY_WAITING_DOWNLOAD_URLS, resultJsonArray.toString());
            } catch (Exception e) {//防止解析异常
            }
        }
    }

    /**
     * Each entry restarts with no listener. It stays in the list until its progress or completion
     * removes it.
     */
    private void startDownloadWaitingUrl(Context context) {
        String spValue = AppUtil.getSP(context, KEY_WAITING_DOWNLOAD_URLS);
        if (!TextUtils.isEmpty(spValue)) {
            try {
                JSONArray jsonArray = new JSONArray(spValue);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonobj = jsonArray.getJSONObject(i);
                    startDownloadGame(context,
                            jsonobj.optString("appId"),
                            jsonobj.optString("url"),
                            jsonobj.optString("md5"),
                            null);
                }
            } catch (Exception e) {//防止解析异常
            }
        }

    }

    /**
     * Replays only when the network check passes, so a replayed download sets its remove flag to
     * true.
     */
    public void onNetWorkConnect() {
        if (NetworkUtil.hasNetwork(ADApi.getApi().getContext())) {
            startDownloadWaitingUrl(ADApi.getApi().getContext());
        }
    }
}
