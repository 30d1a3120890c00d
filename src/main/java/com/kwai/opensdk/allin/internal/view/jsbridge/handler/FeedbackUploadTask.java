/*
 * Runnable that FeedbackLogHandler passes to ThreadUtil.execute. It uploads the log file through
 * LogReportManager and routes the outcome to a FeedbackUploadListener bound to this task.
 */
package com.kwai.opensdk.allin.internal.view.jsbridge.handler;

import android.net.Uri;

import com.kwai.opensdk.allin.internal.manager.LogReportManager;

import java.lang.ref.WeakReference;

class FeedbackUploadTask implements Runnable {
    /**
     * The listener reads both fields to address its reply: the page's WebView, held weakly, and
     * the request uri that carries the callback name.
     */
    final WeakReference webViewRef;
    final Uri uri;

    FeedbackUploadTask(FeedbackLogHandler handler, WeakReference webViewRef, Uri uri) {
        this.webViewRef = webViewRef;
        this.uri = uri;
    }

    public void run() {
        LogReportManager.uploadLogFile(new FeedbackUploadListener(this));
    }
}
