/*
 * Persists monitor records and uploads them in batches on a dedicated HandlerThread. enqueue hands
 * a record to the thread, which adds app and network fields and stores it through MonitorStore.
 * MonitorStore is backed by MonitorProvider or, when the provider probe fails, by a direct
 * MonitorDatabase. An upload takes up to 50 stored records ordered by clientTimestamp and posts
 * them as JSON with shared device info. On a confirmed response it deletes records up to the
 * batch's last call_id and sends the next batch. When batches run out or a request fails, a check
 * 60 seconds later quits the idle thread, and the next enqueue starts a new one.
 */
package com.kwai.opensdk.allin.internal.monitor;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MonitorReporter {

    /**
     * Created only by init; saving, deleting and loading all go through it.
     */
    private static MonitorStore store;
    /**
     * Created at class load and started by init; the idle check sets it to null, and enqueue then
     * builds a replacement.
     */
    private static UploadThread uploadThread = new UploadThread();
    /**
     * Built once on the first upload and reused; each upload rewrites its gid and monitorInfos
     * entries.
     */
    private static JSONObject commonInfo;
    /**
     * Guards swapping uploadThread between enqueue and the idle shutdown.
     */
    private static final Object lock = new Object();

    public static class MonitorStore {

        /**
         * Field initializers run before the constructor, so GlobalData must already hold a
         * context.
         */
        private ContentResolver resolver = GlobalData.getContext().getContentResolver();
        private MonitorDatabase fallbackDatabase;

        MonitorStore() {
            try {
                // Probe: deletes rows with call_id at most -1 through the provider; if that
                // throws, the store uses its own database from then on.
                delete(-1);
            } catch (Exception e) {
                resolver = null;
                fallbackDatabase = new MonitorDatabase(GlobalData.getContext());
            }
        }

        long insert(ContentValues values) {
            long callId = 0;

            if (resolver != null) {
                Uri insertId = resolver.insert(MonitorProvider.getContentUri(), values);
                // This is the row id from the returned URI, not the record's call_id; a null URI
                // makes parseId throw to the caller.
                callId = ContentUris.parseId(insertId);
            } else if (fallbackDatabase != null && AllInSdkUtil.isMainProcess(GlobalData.getContext())) {
                try {
                    // The fallback writes only in the main process; elsewhere 0 is returned.
                    callId = fallbackDatabase.insertCost(values);
                } catch (Throwable t) {
                    Flog.e("monitor", t.getMessage());
                }
            }

            return callId;
        }

        int delete(long callId) {
            int i = 0;

            // Removes every row whose call_id is less than or equal to callId, e.g. 120 deletes
            // 118, 119 and 120.
            if (resolver != null)
                i = resolver.delete(MonitorProvider.getContentUri(), "call_id<? or call_id =?", new String[]{callId + "", callId + ""});
            else if (fallbackDatabase != null && AllInSdkUtil.isMainProcess(GlobalData.getContext()))
                try {
                    i = fallbackDatabase.deleteByCallId(callId);
                } catch (Throwable t) {
                    Flog.e("monitor", t.getMessage());
                }
            return i;
        }

        List<ContentValues> query(int count, long callId) {
            List<ContentValues> result;

            // The fallback reads in the main process; otherwise the provider is queried, and any
            // throw yields an empty list.
            if (resolver == null && AllInSdkUtil.isMainProcess(GlobalData.getContext())) {
                result = fallbackDatabase.queryCosts(count, callId);
            } else {
                result = new ArrayList<>();

                Cursor query = null;
                try {
                    query = resolver.query(MonitorProvider.getContentUri(), new String[]{
                                    "call_id", "clientTimestamp", "uid", "cmd", "errorCode", "cost", "appVersion", "kwaiGameSDKVersion", "apnType", "remoteip"}
                            , "call_id>?"
                            , new String[]{callId + ""}
                            , "clientTimestamp asc");

                    if (query != null && query.getCount() > 0) {
                        int columnCallId = query.getColumnIndex("call_id");
                        int columnclientTimestamp = query.getColumnIndex("clientTimestamp");
                        int columnuid = query.getColumnIndex("uid");
                        int columncmd = query.getColumnIndex("cmd");
                        int columnerrorCode = query.getColumnIndex("errorCode");
                        int columncost = query.getColumnIndex("cost");
                        int columnappVersion = query.getColumnIndex("appVersion");
                        int columnkwaiGameSDKVersion = query.getColumnIndex("kwaiGameSDKVersion");
                        int columnapnType = query.getColumnIndex("apnType");
                        int columnremoteip = query.getColumnIndex("remoteip");

                        // Stops after count rows even when more match, so a batch holds at most
                        // count records.
                        while (query.moveToNext() && result.size() < count) {
                            ContentValues values = new ContentValues();
                            values.put("call_id", query.getLong(columnCallId));
                            values.put("clientTimestamp", query.getLong(columnclientTimestamp));
                            values.put("uid", query.getString(columnuid));
                            values.put("cmd", query.getString(columncmd));
                            // errorCode comes back as a string, and cost and apnType as ints,
                            // whatever types were stored.
                            values.put("errorCode", query.getString(columnerrorCode));
                            values.put("cost", query.getInt(columncost));
                            values.put("appVersion", query.getString(columnappVersion));
                            values.put("kwaiGameSDKVersion", query.getString(columnkwaiGameSDKVersion));
                            values.put("apnType", query.getInt(columnapnType));
                            values.put("remoteip", query.getString(columnremoteip));
                            result.add(values);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    if (query != null)
                        query.close();
                }
            }
            return result;
        }
    }

    public static class UploadThread extends HandlerThread implements Handler.Callback {

        // Handler message codes
        private static final int MSG_SCHEDULE_FORCE_DELAY = -1;
        /**
         * Besides -1, the idle check: 1 starts an upload, 2 deletes a confirmed batch and sends
         * the next, 3 saves one record.
         */
        private static final int MSG_SCHEDULE_FORCE = 1;
        private static final int MSG_DELETE_CONTINUE = 2;
        private static final int MSG_RECORD_SAVE = 3;

        /**
         * Created once, on this thread's looper, by ensureHandler.
         */
        private Handler handler;
        /**
         * True while a batch is in flight; it is also cleared from the HTTP callback thread, hence
         * volatile.
         */
        private volatile boolean uploading = false;
        /**
         * call_id of the last record in the current batch; confirmUploaded reads it on the
         * callback thread.
         */
        private volatile long lastCallId;

        UploadThread() {
            super("monitor_upload");
        }

        private int uploadBatch() {
            int count = 0;
            // Always starts from call_id > 0 in clientTimestamp order, so moving forward depends
            // on confirmed rows being deleted.
            List<ContentValues> values = loadRecords(50, 0);
            if (values.size() <= 0) {
                uploading = false;
            } else {
                count = values.size();
                List<JSONObject> jsonObjects = new ArrayList<>();
                for (ContentValues value : values) {
                    JSONObject json = new JSONObject();
                    for (String key : value.keySet()) {
                        try {
                            // call_id is kept out of the payload; it only marks where to delete.
                            if (!"call_id".equals(key)) {
                                json.put(key, value.get(key));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    jsonObjects.add(json);
                }
                // Taken from the last row in clientTimestamp order; after confirmation every
                // stored call_id up to it is deleted.
                lastCallId = values.get(values.size() - 1).getAsLong("call_id");
                upload(jsonObjects, true);
            }
            return count;
        }

        private void ensureUploading() {
            // Keeps a second MSG_SCHEDULE_FORCE from starting a parallel batch while one is in
            // flight.
            if (!uploading) {
                uploading = true;
                uploadBatch();
            }
        }

        void scheduleRetry() {
            // Marks uploads idle and re-arms the 60 s idle check; the batch stays stored for a
            // later upload.
            uploading = false;
            handler.removeMessages(MSG_SCHEDULE_FORCE_DELAY);
            handler.sendEmptyMessageDelayed(MSG_SCHEDULE_FORCE_DELAY, 60 * 1000L);
        }

        void confirmUploaded() {
            Message msg = handler.obtainMessage(MSG_DELETE_CONTINUE);
            // The id is captured now, and the delete runs on the upload thread.
            msg.obj = lastCallId;
            handler.sendMessage(msg);
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCHEDULE_FORCE_DELAY: {
                    if (null != uploadThread) {
                        // Pending uploads, saves or deletes postpone shutdown by another 60
                        // seconds; a scheduled upload still waiting out its 5 minutes counts too.
                        if (null != handler && (handler.hasMessages(MSG_SCHEDULE_FORCE) || handler.hasMessages(MSG_RECORD_SAVE) || handler.hasMessages(MSG_DELETE_CONTINUE))) {
                            handler.removeMessages(MSG_SCHEDULE_FORCE_DELAY);
                            handler.sendEmptyMessageDelayed(MSG_SCHEDULE_FORCE_DELAY, 60 * 1000L);
                        } else {
                            // 与 enqueue 同锁，记录要么在退出前投递，要么由 enqueue 新建线程接收
                            synchronized (lock) {
                                // On API 18 and above, quitSafely lets messages already due run
                                // first, while quit drops them.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    uploadThread.quitSafely();
                                } else {
                                    uploadThread.quit();
                                }
                                uploadThread = null;
                            }
                        }
                    }
                }
                break;
                case MSG_SCHEDULE_FORCE: {
                    ensureUploading();
                }
                break;
                case MSG_DELETE_CONTINUE: {
                    long confirmedId = (Long) msg.obj;
                    removeAndContinue(confirmedId);
                }
                break;
                case MSG_RECORD_SAVE: {
                    ContentValues values = (ContentValues) msg.obj;
                    saveRecord(values);
                }
                break;
            }

            return true;
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            // scheduleUpload 须在 looper 就绪后调用；enqueueRecord 先到时自行建出 handler
            ensureHandler();
            // Only the main process schedules the first upload, 5 minutes after the looper starts.
            if (AllInSdkUtil.isMainProcess(GlobalData.getContext()))
                scheduleUpload(5 * 60 * 1000);
        }

        private static void saveRecord(ContentValues values) {
            // These fields are added to the caller's ContentValues object itself before it is
            // stored.
            values.put("appVersion", DataUtil.getAppVersionName());
            values.put("kwaiGameSDKVersion", DataUtil.getSDKVersion());
            values.put("apnType", NetworkUtil.getActiveNetworkSubType(GlobalData.getContext()));
            long callId;
            try {
                callId = store.insert(values);
            } catch (Throwable t) {
                Flog.e("monitor", t.getMessage());
                callId = 0;
            }
            // 0 means the first insert threw, or the fallback returned 0, so it is tried once
            // more; e.g. with store still null both inserts throw, and the record is sent
            // directly.
            if (callId == 0) {
                try {
                    callId = store.insert(values);
                } catch (Throwable t) {
                    Flog.e("monitor", t.getMessage());
                    callId = -1;
                }
                if (callId == -1) {
                    // Sent once on its own; its response is ignored, and nothing is kept.
                    uploadValues(values);
                }
            }
        }

        void enqueueRecord(ContentValues values) {
            ensureHandler();
            // A new record cancels a pending idle check, keeping the thread alive; the record is
            // saved on the upload thread.
            handler.removeMessages(MSG_SCHEDULE_FORCE_DELAY);
            Message msg = handler.obtainMessage(MSG_RECORD_SAVE);
            msg.obj = values;
            handler.sendMessage(msg);
        }

        /**
         * 线程已启动但 onLooperPrepared 尚未执行时，等 looper 就绪后建出 handler
         */
        private synchronized void ensureHandler() {
            // synchronized so onLooperPrepared and an enqueue caller cannot both create a handler.
            if (handler == null) handler = new Handler(getLooper(), this);
        }

        void scheduleUpload(int delayMillis) {
            // Needs the handler, so it only works after onLooperPrepared.
            Message message = handler.obtainMessage(MSG_SCHEDULE_FORCE);
            handler.sendMessageDelayed(message, delayMillis);
        }

        private void removeAndContinue(long callId) {
            // Deletes everything up to the confirmed id, then loads the next batch; with none left
            // the thread goes idle and the 60 s check is armed.
            deleteRecords(callId);
            int count = uploadBatch();
            if (count <= 0) {
                uploading = false;
                handler.removeMessages(MSG_SCHEDULE_FORCE_DELAY);
                handler.sendEmptyMessageDelayed(MSG_SCHEDULE_FORCE_DELAY, 60 * 1000L);
            }
        }
    }

    /**
     * Single-record path, used when a record could not be stored.
     */
    private static void uploadValues(ContentValues values) {
        List<JSONObject> jsonObjects = new ArrayList<>();
        JSONObject json = new JSONObject();
        for (String key : values.keySet()) {
            try {
                if (!"call_id".equals(key)) {
                    json.put(key, values.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        jsonObjects.add(json);
        upload(jsonObjects, false);
    }

    public static void enqueue(final ContentValues values) {
        synchronized (lock) {
            // Null after the idle check quit the thread; the replacement queues this record itself
            // once its looper is ready, since its handler does not exist yet.
            if (null == uploadThread) {
                uploadThread = new UploadThread() {
                    @Override
                    protected void onLooperPrepared() {
                        super.onLooperPrepared();
                        // Here uploadThread is the new instance, assigned under lock before start.
                        uploadThread.enqueueRecord(values);
                    }
                };
                uploadThread.start();
            } else {
                // Inside the lock, so the idle check cannot quit this thread between the null
                // check and the post.
                uploadThread.enqueueRecord(values);
            }
        }
    }

    public static void init(Context context) {
        store = new MonitorStore();

        // Starts the class-load thread only once; its onLooperPrepared creates the handler and
        // schedules the first upload.
        if (!uploadThread.isAlive())
            uploadThread.start();
    }

    private static void buildCommonInfo() {
        // Built lazily on the first upload; the device fields are read once and reused for every
        // later upload.
        commonInfo = new JSONObject();

        try {

            Flog.encode(DataUtil.getDeviceId() + " " + DataUtil.getKanasId() + " " + DataUtil.getOaId());

            commonInfo.put("model", DataUtil.getDeviceModel());
            commonInfo.put("deviceId", DataUtil.getDeviceId());
            commonInfo.put("oaid", DataUtil.getOaId());
            commonInfo.put("clientType", "Android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void deleteRecords(long callId) {
        try {
            // Failures are logged; the rows stay and are sent again in a later batch.
            store.delete(callId);
        } catch (Throwable t) {
            Flog.e("monitor", t.getMessage());
        }
    }

    private static List<ContentValues> loadRecords(int batch, long callId) {
        // Rows with call_id above callId, at most batch of them.
        return store.query(batch, callId);
    }

    /**
     * An empty batch sends nothing. Each record gets app, game, system and channel fields, and its
     * stored uid is replaced by AllInSDKClient.getGameId().
     * 只有已存储的批次（fromBatch）把结果交给上传线程；直接发送的单条记录未曾存储
     */
    private static void upload(List<JSONObject> batch, final boolean fromBatch) {
        if (batch.size() > 0) {

            if (commonInfo == null) buildCommonInfo();

            JSONArray array = new JSONArray();

            for (JSONObject json : batch) {
                try {
                    json.put("gameAppId", GlobalData.getPropertieByKey("kwai_app_id", ""));
                    json.put("uid", AllInSDKClient.getGameId());
                    json.put("systemVersion", DataUtil.getSystemVersion());
                    json.put("packageChannel", AllInSDKClient.getChannel());
                    array.put(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {

                if (!TextUtils.isEmpty(DataUtil.getGlobalId()))
                    commonInfo.put("gid", DataUtil.getGlobalId());

                // monitorInfos is replaced on each call; toString below captures the body before
                // the request is queued.
                commonInfo.put("monitorInfos", array);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), commonInfo.toString());
            Request.Builder builder = OkHttpManager.getDefaultRequestBuild()
                    .post(requestBody)
                    .url(Constant.getMonitorUrl());
            OkHttpManager.getOkHttpClient(null).newCall(builder.build()).enqueue(new OkHttpManager.OkHttpCallBack("monitor", new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Only stored batches re-arm the idle check; failed single records are
                    // dropped.
                    if (fromBatch) uploadThread.scheduleRetry();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!fromBatch) {
                        return;
                    }
                    if (null != response && response.isSuccessful()) {
                        try {
                            if (response.body() != null) {

                                // The body can be read only once.
                                String content = response.body().string();
                                if (!TextUtils.isEmpty(content)) {

                                    JSONObject jsonContent = new JSONObject(content);
                                    int result = jsonContent.optInt("status", -1);
                                    // A status of 0 confirms the batch: its rows are deleted and
                                    // the next batch follows.
                                    if (result == 0) {
                                        uploadThread.confirmUploaded();
                                        return;
                                    } else if (jsonContent.optInt("result", -1) == 99999) {
                                        uploadThread.confirmUploaded();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Reached on HTTP errors, empty or non-JSON bodies and other status values;
                    // the batch stays stored.
                    uploadThread.scheduleRetry();
                }
            }));
        }
    }

}
