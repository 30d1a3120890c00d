/*
 * Turns the outcome of the upload run by FeedbackUploadTask into the page's second JavaScript
 * reply. It uses the task's WebView reference and the callback name from the task's uri.
 */
package com.kwai.opensdk.allin.internal.view.jsbridge.handler;

import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;

import org.json.JSONObject;

class FeedbackUploadListener implements OkHttpManager.UploadListener {
    final FeedbackUploadTask task;

    FeedbackUploadListener(FeedbackUploadTask task) {
        this.task = task;
    }

    /**
     * Progress reports send nothing to the page.
     */
    @Override
    public void onResponseProgress(long location, long contentLength, boolean done) {
    }

    /**
     * On success the page receives result 1 and the uploaded path under fileUrl; urlPrefix is not
     * included in the reply.
     */
    @Override
    public void onComplete(String urlPrefix, String filePath) {
        try {
            JSONObject result = new JSONObject();
            result.put("result", 1);
            result.put("fileUrl", filePath);
            JsBridgeHandler.evaluateCallback(this.task.webViewRef, this.task.uri.getQueryParameter("callback"), result, null);
        } catch (Exception e) {
            Flog.e("FeedBackLogBridge", e.getMessage());
        }
    }

    /**
     * On failure the upload's error code itself is sent as result, with msg under error_msg.
     */
    @Override
    public void onError(int code, String msg) {
        try {
            JSONObject result = new JSONObject();
            result.put("result", code);
            result.put("error_msg", msg);
            JsBridgeHandler.evaluateCallback(this.task.webViewRef, this.task.uri.getQueryParameter("callback"), result, null);
        } catch (Exception e) {
            Flog.e("FeedBackLogBridge", e.getMessage());
        }
    }
}
