package com.liulishuo.filedownloader;

/** Stand-in for the FileDownloader library's download task: one url saved to one path. */
public interface BaseDownloadTask {

    BaseDownloadTask setPath(String path);

    BaseDownloadTask setListener(FileDownloadLargeFileListener listener);

    BaseDownloadTask setAutoRetryTimes(int autoRetryTimes);

    /** Stable for the same url and path, known before the task starts. */
    int getId();

    /** Starts the download in the background and returns the id. */
    int start();
}
