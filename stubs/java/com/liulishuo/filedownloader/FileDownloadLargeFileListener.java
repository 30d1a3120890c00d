package com.liulishuo.filedownloader;

/**
 * Stand-in for the FileDownloader library's listener for downloads of any size. Every callback
 * comes on the main looper.
 */
public abstract class FileDownloadLargeFileListener {

    protected abstract void pending(BaseDownloadTask task, long soFarBytes, long totalBytes);

    protected abstract void progress(BaseDownloadTask task, long soFarBytes, long totalBytes);

    protected abstract void paused(BaseDownloadTask task, long soFarBytes, long totalBytes);

    protected abstract void completed(BaseDownloadTask task);

    protected abstract void error(BaseDownloadTask task, Throwable e);

    protected abstract void warn(BaseDownloadTask task);
}
