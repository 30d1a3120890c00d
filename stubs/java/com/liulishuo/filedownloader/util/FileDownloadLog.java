package com.liulishuo.filedownloader.util;

/** Stand-in for the FileDownloader library's log switch (only the flag the project sets). */
public class FileDownloadLog {

    /** Whether the downloader logs its own progress. */
    public static boolean NEED_LOG = false;
}
