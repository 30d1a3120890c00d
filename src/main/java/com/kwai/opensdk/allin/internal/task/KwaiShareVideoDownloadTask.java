/*
 * On config sync, downloads the configured share-back video into app storage when the share plugin
 * class can be loaded and a URL is configured. The file name is derived from the URL, so an
 * existing file at that path is reused instead of fetched. Either way its absolute path is stored
 * under key_last_video_path. getLastVideoPath reads that path back, and returns an empty string
 * while auto share-back paste is disabled in config.
 */
package com.kwai.opensdk.allin.internal.task;

import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;

public class KwaiShareVideoDownloadTask extends TaskDespatchManager.Task {

    /**
     * Prefers the app-specific external files directory and falls back to internal files when
     * getExternalFilesDir returns null. URLs that yield the same file name map to the same file.
     */
    private File getVideoFile(String url) {
        File downloadDirectory = GlobalData.getContext().getExternalFilesDir(null);
        if (downloadDirectory == null) {
            downloadDirectory = GlobalData.getContext().getFilesDir();
        }
        return new File(downloadDirectory,AllInSdkUtil.getFileNameWithSuffix(url));
    }

    public static String getLastVideoPath() {
        return ConfigTask.isAutoShareBackPasteEnabled() ? DataUtil.getSPValue("key_last_video_path") : "";
    }
    @Override
    public void onConfigSync() {
        super.onConfigSync();
        Class sharePluginClass = loadSharePluginClass();
        String url = ConfigTask.getShareBackPasteUrl();
        Flog.v("KwaiShareVideoDownloadT"," GamePluginClass:"+sharePluginClass+" url:"+url);
        if (sharePluginClass !=null &&!TextUtils.isEmpty(url)) {
            final File videoFile = getVideoFile(url);
            // Existence is the only test. When the file is present the stored path is refreshed
            // and no download starts.
            if (videoFile.exists()) {
                Flog.v("KwaiShareVideoDownloadT"," videoFile has exist "+videoFile.getAbsolutePath());
                DataUtil.saveSPValue("key_last_video_path",videoFile.getAbsolutePath());
                return;
            }
            Flog.v("KwaiShareVideoDownloadT"," videoFile not exist ,准备下载");
            // FileDownloader downloads asynchronously. The path is saved only in completed, so an
            // error keeps whatever path was stored before.
            FileDownloader.getImpl().create(url)
                    .setPath(videoFile.getAbsolutePath())
                    .setListener(new FileDownloadLargeFileListener() {
                        @Override
                        protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {

                        }

                        @Override
                        protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {

                        }

                        @Override
                        protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {

                        }

                        @Override
                        protected void completed(BaseDownloadTask task) {
                            Flog.v("KwaiShareVideoDownloadT"," videoFile not exist ,下载完成 "+videoFile.getAbsolutePath());
                            DataUtil.saveSPValue("key_last_video_path",videoFile.getAbsolutePath());
                        }

                        @Override
                        protected void error(BaseDownloadTask task, Throwable e) {
                            Flog.v("KwaiShareVideoDownloadT",e.getMessage());
                            e.printStackTrace();
                        }

                        @Override
                        protected void warn(BaseDownloadTask task) {

                        }
                    }).start();
        }
    }

    /**
     * Returns null when the share plugin class cannot be found, which makes onConfigSync a no-op.
     */
    private Class loadSharePluginClass() {
        Class sharePluginClass = null;
        try {
            sharePluginClass = Class.forName("com.kwai.opensdk.kwaishare.KwaiShare");
        } catch (ClassNotFoundException e) {
        }
        return sharePluginClass;
    }

}
