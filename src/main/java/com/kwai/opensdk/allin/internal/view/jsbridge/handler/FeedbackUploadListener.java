package com.kwai.opensdk.allin.internal.view.jsbridge.handler;

import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;

import org.json.JSONObject;

class FeedbackUploadListener implements OkHttpManager.UploadListener {
    final FeedbackUploadTask task;

    FeedbackUploadListener(FeedbackUploadTask task) {
        this.task = task;
    }

    @Override
    public void onResponseProgress(long location, long contentLength, boolean done) {
    }

    @Override
    public void onComplete(String filePath, String resultUrl) {
        try {
            JSONObject result = new JSONObject();
            result.put("result", 1);
            result.put("fileUrl", resultUrl);
            JsBridgeHandler.evaluateCallback(this.task.webViewRef, this.task.uri.getQueryParameter("callback"), result, null);
        } catch (Exception e) {
            Flog.e("FeedBackLogBridge", e.getMessage());
        }
    }

    @Override
    public void onError(int resultCode, String filePath) {
        try {
            JSONObject result = new JSONObject();
            result.put("result", resultCode);
            result.put("error_msg", filePath);
            JsBridgeHandler.evaluateCallback(this.task.webViewRef, this.task.uri.getQueryParameter("callback"), result, null);
        } catch (Exception e) {
            Flog.e("FeedBackLogBridge", e.getMessage());
        }
    }
}
