/*
 * Uploads one file as a multipart POST and reports the outcome to the listener. A missing file
 * fails at once on the caller's thread. Otherwise the request is queued on the shared OkHttp
 * client, and the outcome arrives on OkHttp's callback thread. Error codes: 1000 for a network
 * failure, the HTTP status for a non-2xx reply, the server's own result code, or 2008 for an
 * unreadable reply. On success the listener gets one full progress report and then onComplete.
 */
package com.kwai.opensdk.allin.internal.manager;

import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads one file (multipart field "file") to the game server's upload endpoint. The reply
 * {@code {"result":1,"url_prefix":...,"file_path":...}} gives where the file now lives; the
 * listener hears it on a background thread.
 */
public class FileUploadManager {

    public static void upload(final File file, final OkHttpManager.UploadListener listener) {
        // The listener must be non-null; this error is delivered before any request is made.
        if (file == null || !file.exists()) {
            listener.onError(9001, "file not exist");
            return;
        }
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        // The app_id parameter is concatenated directly onto Constant.getUploadUrl(); no separator
        // is added here.
        Request request = OkHttpManager.getDefaultRequestBuild().post(body)
                .url(Constant.getUploadUrl() + "app_id=" + DataUtil.getAppId()).build();
        OkHttpManager.getOkHttpClient(null).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError(1000, "net error:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check; string() consumes it, so it can be
                // read only this once.
                String text = response.body() == null ? "" : response.body().string();
                if (!response.isSuccessful()) {
                    listener.onError(response.code(), response.message());
                    return;
                }
                try {
                    JSONObject json = new JSONObject(text);
                    // optInt gives 0 when "result" is absent, so such a reply reaches onError with
                    // code 0 and error_msg, or an empty string.
                    int result = json.optInt("result");
                    if (result == 1) {
                        // Progress is reported only once, as complete, after the server confirms;
                        // nothing is reported while uploading.
                        listener.onResponseProgress(file.length(), file.length(), true);
                        listener.onComplete(json.optString("url_prefix"), json.optString("file_path"));
                    } else {
                        listener.onError(result, json.optString("error_msg"));
                    }
                } catch (Exception e) {
                    Flog.e("FileUploadManager", "upload reply " + text);
                    listener.onError(2008, "Server result JSON error");
                }
            }
        });
    }
}
