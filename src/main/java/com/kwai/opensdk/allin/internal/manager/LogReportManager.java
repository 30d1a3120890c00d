/*
 * Decides whether to zip and upload the log directory, based on a JSON config with need_upload and
 * force_upload flags. LogReportProcesser works on a background thread and either passes a fresh
 * config to reportLog or calls retryFailedReport, which replays the config last saved in
 * preferences. reportLog checks login, the flag, the network and, on mobile data, the zip size.
 * uploadLog then sends log.zip through uploadLogFile and posts the returned path to the log-save
 * endpoint. The static sUploading flag keeps uploads from overlapping, and the saved config is
 * cleared only when that endpoint answers result 1.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.text.TextUtils;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.task.ActionTask;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;
import com.kwai.opensdk.allin.internal.utils.ZipUtils;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class LogReportManager {
    private static final String TAG = "LogReportManager";
    /**
     * True from the moment uploadLog starts until its listener reports an error or finishes the
     * log-save request; while it is set, reportLog and retryFailedReport return at once.
     */
    private static volatile boolean sUploading;
    /**
     * Optional second path that is zipped alongside the log root directory; it is included only
     * when it is non-empty and exists on disk.
     */
    private static String sExtraLogPath = "";

    /**
     * 日志上报
     */
    public static class LogReportProcesser implements ActionTask.ActionProcesser {

        @Override
        public void onNoConfig() {
            // With no config available, only a previously saved report that is still pending is
            // retried, and this runs off the calling thread.
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    retryFailedReport();
                }
            });
        }

        @Override
        public void onFailed() {
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    retryFailedReport();
                }
            });
        }

        @Override
        public void process(final Object data) {
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    // A config whose need_upload is true is reported directly; a null config, a
                    // missing or false flag, or unparseable JSON all fall through to retrying the
                    // saved record.
                    if (data != null) {
                        try {
                            JSONObject value = new JSONObject(data.toString());
                            boolean needUpload = value.optBoolean("need_upload", false);
                            if (needUpload) {
                                reportLog(data);
                                return;
                            }
                        } catch (Exception e) {
                            Flog.e(TAG, e.getMessage());
                        }
                    }
                    retryFailedReport();
                }
            });
        }
    }

    /**
     * 当次上报
     */
    public static void reportLog(Object data) {

        // This check comes before the save, so a second trigger during an upload neither
        // overwrites the saved record nor starts another zip.
        if (sUploading) {
            Flog.v(TAG, " 当前正在上报log,cancel next step");
            return;
        }

        if (data == null) {
            Flog.v(TAG, " value is null ,cancel next step");
            return;
        }

        if (TextUtils.isEmpty(AllInSDKClient.getGameId())) {
            Flog.v(TAG, " user not login ,cancel next step");
            return;
        }

        // The config is persisted before its flags are read, so retryFailedReport can replay it
        // later; a config with need_upload false also replaces any pending record and so stops
        // further retries.
        DataUtil.saveSPValue("pref_key_log_report", data.toString());

        try {
            JSONObject value = new JSONObject(data.toString());
            boolean needUpload = value.optBoolean("need_upload", false);
            boolean forceUpload = value.optBoolean("force_upload", false);

            if (!needUpload) {
                Flog.v(TAG, " 不需要上传 ,cancel next step");
                return;
            }

            if (!NetworkUtil.hasNetwork(GlobalData.getContext())) {
                Flog.v(TAG, " 没有网络，cancel next step");
                return;
            }

            // Forced uploads ignore the connection type; without force, Wi-Fi uploads
            // unconditionally.
            if (forceUpload) {
                Flog.v(TAG, " 当前标记为强制上传，准备上传");
                uploadLog();
            } else {

                if (NetworkUtil.isWIFIConnected(GlobalData.getContext())) {
                    Flog.v(TAG, " 当前标记为非强制上传，但当前为wifi，准备上传");
                    uploadLog();
                } else {
                    // On mobile data the logs are zipped first so they can be measured: 5242880
                    // bytes is 5 × 1024 × 1024, so a 6 MB zip waits for a later trigger while a 3
                    // MB zip is uploaded, and the zip left on disk is reused by uploadLogFile.
                    String zipPath = zipLogs();
                    if (TextUtils.isEmpty(zipPath) || new File(zipPath).length() > 5242880L) {
                        Flog.v(TAG, " 当前标记为非强制上传，当前为非wifi，zip文件大于5m，等下次触发上传");
                    } else {
                        Flog.v(TAG, " 当前标记为非强制上传，当前为非wifi，zip文件大小为：" + new File(zipPath).length() + " 小于5m，直接上传");
                        uploadLog();
                    }
                }

            }

        } catch (Exception e) {
            Flog.e(TAG, e.getMessage());
        }
    }

    /**
     * 上报上次失败的日志记录
     */
    public static void retryFailedReport() {
        if (sUploading) {
            Flog.v(TAG, " 当前正在上报log,cancel next step");
            return;
        }

        if (TextUtils.isEmpty(AllInSDKClient.getGameId())) {
            Flog.v(TAG, " user not login ,cancel next step");
            return;
        }

        // The record stays stored until the log-save endpoint confirms it, so anything found here
        // is a report from an earlier attempt.
        String report = DataUtil.getSPValue("pref_key_log_report");
        if (TextUtils.isEmpty(report)) {
            Flog.v(TAG, " 无上次上次失败的记录 cancel next step");
            return;
        }

        try {
            JSONObject json = new JSONObject(report);
            if (!json.optBoolean("need_upload", false)) {
                Flog.v(TAG, " 不需要上传log,cancel next step ");
                return;
            }
            // reportLog saves the same string again and repeats the login, flag and network
            // checks.
            reportLog(report);
        } catch (Exception e) {
            Flog.e(TAG, e.getMessage());
        }
    }

    private static void uploadLog() {
        // Set before the upload begins and cleared in both listener callbacks, so either way out
        // of uploadLogFile releases the guard.
        sUploading = true;
        uploadLogFile(new OkHttpManager.UploadListener() {
            @Override
            public void onError(int code, String msg) {
                sUploading = false;
                Flog.e(TAG, "上传log 失败:" + code + "  " + msg);
            }

            @Override
            public void onResponseProgress(long progress, long total, boolean done) {

            }

            @Override
            public void onComplete(String urlPrefix, String filePath) {
                Flog.v(TAG, " log upload success " + urlPrefix + filePath);
                Response response;
                try {
                    JSONObject json = new JSONObject();
                    json.put("log_file_path", filePath);
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
                    // The uploaded file's path, not its content, is posted as JSON to the log-save
                    // URL, with the app id appended as a query parameter.
                    Request.Builder requestBuilder = OkHttpManager.getDefaultRequestBuild().post(body).url(Constant.getLogSaveUrl() + "app_id=" + GlobalData.getPropertieByKey("kwai_app_id", ""));

                    OkHttpClient sdkClient = OkHttpManager.getOkHttpClient(null);
                    Request request = requestBuilder.build();
                    // execute() blocks until the response arrives, on whichever thread delivers
                    // the upload callback.
                    response = sdkClient.newCall(request).execute();
                    if (response != null && response.isSuccessful()) {
                        String json4Response = response.body().string();
                        Flog.v(TAG, " report  log domain success  " + json4Response);
                        if (!TextUtils.isEmpty(json4Response)) {
                            JSONObject jsonObject = new JSONObject(json4Response);
                            // Only result 1 clears the saved record; any other answer or an HTTP
                            // failure leaves it for retryFailedReport.
                            if (jsonObject.optInt("result") == 1) {
                                DataUtil.saveSPValue("pref_key_log_report", "");
                            }
                        }

                    } else {
                        if (response != null) {
                            Flog.e(TAG, "上报日志失败:" + response.code() + "  " + response.message());
                            response.close();
                        }
                    }

                } catch (Exception e) {
                    Flog.e(TAG, e.getMessage());
                    Flog.logException(e);
                }

                sUploading = false;
            }
        });

    }

    /**
     * 日志文件压缩、上传、删除
     */
    public static void uploadLogFile(OkHttpManager.UploadListener uploadListener) {

        // An existing log.zip is uploaded as it is; zipLogs is called only when none exists, and
        // an empty return from it means zipping failed.
        File file = new File(DataUtil.getRootDir(GlobalData.getContext()), "log.zip");
        if (file.exists() || !TextUtils.isEmpty(zipLogs())) {
            Flog.v(TAG, " 准备上传log文件");
            //上传文件
            FileUploadManager.upload(file, new OkHttpManager.UploadListener() {
                @Override
                public void onError(int code, String msg) {
                    // The archive is deleted after either outcome, so the next attempt uploads
                    // whatever zipLogs produces then.
                    file.delete();
                    if(uploadListener != null){
                        uploadListener.onError(code,msg);
                    }
                }

                @Override
                public void onResponseProgress(long progress, long total, boolean done) {

                }

                @Override
                public void onComplete(String urlPrefix, String filePath) {
                    file.delete();
                    if(uploadListener != null){
                        uploadListener.onComplete(urlPrefix,filePath);
                    }
                }
            });
        }else{
            if(uploadListener != null){
                // Code 9001 reports that no archive could be found or built.
                uploadListener.onError(9001,"Log文件不存在");
            }
        }

    }


    /**
     * 压缩日志文件
     */
    private static String zipLogs() {
        File[] files;
        if (!TextUtils.isEmpty(sExtraLogPath) && new File(sExtraLogPath).exists()) {
            files = new File[]{DataUtil.getLogRootDir(GlobalData.getContext()), new File(sExtraLogPath)};
        } else {
            files = new File[]{DataUtil.getLogRootDir(GlobalData.getContext())};
        }
        return zipFiles(files, DataUtil.getRootDir(GlobalData.getContext()));
    }

    /**
     * 将文件压缩为 destDir 下的 log.zip，失败时返回空串
     */
    private static String zipFiles(File[] srcFiles, File destDir) {
        String zip = "";
        if (destDir != null) {
            File file = new File(destDir, "log.zip");
            // Any earlier archive is removed before zipping; the result is the absolute path, or
            // an empty string when destDir is null or zipping fails.
            if (file.exists()) {
                file.delete();
            }
            boolean success = ZipUtils.zip(srcFiles, file);
            if (success) {
                zip = file.getAbsolutePath();
            }
        }
        return zip;
    }
}
