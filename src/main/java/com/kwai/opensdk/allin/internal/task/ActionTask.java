/*
 * Polls a user-status endpoint on a dedicated HandlerThread and hands each named action in the
 * reply to a registered ActionProcesser. Lifecycle callbacks post a heartbeat message; the handler
 * makes the blocking request, dispatches the actions and reschedules itself at the current
 * interval while the status is running. Processors named in a successful reply get process, and
 * registered ones the reply omits get onNoConfig. Every registered processor gets onFailed when
 * the request or parsing fails, or when result is not 1. Registrations live in a static map shared
 * by all instances, with "upload_log" present from class load.
 */
package com.kwai.opensdk.allin.internal.task;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.manager.LogReportManager.LogReportProcesser;
import com.kwai.opensdk.allin.internal.utils.Constant;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ActionTask extends TaskDespatchManager.Task {
    private static final String TAG = "ActionManager";
    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes; the test value is 20000 ms. The server can replace
     * either through its interval field.
     */
    private static final long DEFAULT_SYNC_INTERVAL_TIME = 5 * 60 * 1000;
    private static final long TEST_SYNC_INTERVAL_TIME = 20 * 1000;
    private static final int TYPE_MESSAGE_HEARTBEAT = 1;
    private static final int STATUS_NONE = 0;
    private static final int STATUS_RUNNING = 1;
    private static final int ARG_HEART_BEAT_TYPE_FOR_FRONT = 1;
    private static final int ARG_HEART_BEAT_TYPE_FOR_BACKEND = 2;
    /**
     * Keyed by the action name in the server's actions object; registering the same name again
     * replaces the earlier processor.
     */
    private static Map<String, ActionProcesser> sActionProcessMap = new HashMap<>(1);


    private Handler mHandler;
    private HandlerThread mHandlerThread;

    private long mLastSyncIntervalTime;
    private int mCurrentRunStatus;

    static {
        sActionProcessMap.put("upload_log", new LogReportProcesser());
    }

    public ActionTask() {
        mLastSyncIntervalTime = Constant.isUserTest ? TEST_SYNC_INTERVAL_TIME : DEFAULT_SYNC_INTERVAL_TIME;
        mHandlerThread = new HandlerThread(TAG);
        mCurrentRunStatus = STATUS_NONE;
        mHandlerThread.start();
        // All polls run on this handler's looper, so the blocking network call never occupies the
        // main thread and heartbeats are handled one at a time.
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == TYPE_MESSAGE_HEARTBEAT) {
                    int type = msg.arg1;
                    processAction(type);
                    // A background heartbeat (arg1 2) fires once and never reschedules. Front
                    // heartbeats, and arg1 0 from sendEmptyMessage, repeat only while
                    // mCurrentRunStatus is running, so after onLogout the loop ends at the next
                    // message.
                    if (msg.arg1 != ARG_HEART_BEAT_TYPE_FOR_BACKEND && mCurrentRunStatus == STATUS_RUNNING) {
                        mHandler.sendEmptyMessageDelayed(TYPE_MESSAGE_HEARTBEAT, mLastSyncIntervalTime);
                    }
                }
            }
        };
    }

    private static String getUrl() {
        return Constant.getUserStatusUrl() + "app_id=" + GlobalData.getProperties().get("kwai_app_id");
    }

    private void processAction(int type) {
        // With no game id the poll is skipped without calling onFailed, and the caller still
        // reschedules the heartbeat.
        if (TextUtils.isEmpty(AllInSDKClient.getGameId())) {
            return;
        }
        String url = getUrl();
        // arg1 0 leaves the URL without a type parameter, while 1 and 2 append FOR_FRONT and
        // FOR_BACKEND.
        if (type == ARG_HEART_BEAT_TYPE_FOR_FRONT) {
            url = getUrl() + "&type=FOR_FRONT";
        } else if (type == ARG_HEART_BEAT_TYPE_FOR_BACKEND) {
            url = getUrl() + "&type=FOR_BACKEND";
        }
        Request.Builder requestBuider = OkHttpManager.getDefaultRequestBuild()
                .get().url(url);
        try {
            OkHttpClient client = OkHttpManager.getOkHttpClient(null);
            Call call = client.newCall(requestBuider.build());
            Response response = call.execute();
            if (response != null && response.isSuccessful()) {
                String content = response.body().string();
                Flog.v(TAG, content);
                try {
                    JSONObject json = new JSONObject(content);
                    if (json.optInt("result") == 1) {
                        // Only positive intervals are taken, e.g. interval 60000 makes the next
                        // heartbeat one minute later; 0 or a missing field keeps the previous
                        // value.
                        if (json.optLong("interval") > 0) {
                            mLastSyncIntervalTime = json.optLong("interval");
                        }
                        JSONObject actionJson = json.getJSONObject("actions");
                        if (actionJson != null) {
                            // A copy of the registered names. Each name seen in the reply is
                            // removed, so what remains are processors the server did not mention,
                            // and the map itself is untouched.
                            Set<String> keySet = new HashSet<>(sActionProcessMap.keySet());
                            Iterator<String> iterator = actionJson.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                if (TextUtils.isEmpty(key) || sActionProcessMap.get(key) == null) {
                                    keySet.remove(key);
                                    continue;
                                } else {
                                    sActionProcessMap.get(key).process(actionJson.opt(key));
                                }
                                keySet.remove(key);
                            }

                            //本次服务端没有下发对应的操作项，清除当前操作项的副作用
                            for (String key : keySet) {
                                if (sActionProcessMap.get(key) != null) {
                                    sActionProcessMap.get(key).onNoConfig();
                                }
                            }
                        }
                        // Returning here skips the onFailed loop below. A non-success response, an
                        // exception, or a result other than 1 all fall through to that loop.
                        return;
                    }
                } catch (Exception e) {
                    Flog.e(TAG, e.getMessage());
                }
            } else if (response != null) {
                response.close();
            }

        } catch (Exception e) {
            Flog.e(TAG, e.getMessage());
        }
        //请求失败，清除所有的副作用
        for (String key : sActionProcessMap.keySet()) {
            if (sActionProcessMap.get(key) != null) {
                sActionProcessMap.get(key).onFailed();
            }
        }
    }

    public static void registerActionProcess(String action, ActionProcesser actionProcesser) {
        sActionProcessMap.put(action, actionProcesser);
    }


    @Override
    public void onBackground() {
        Flog.v(TAG, "on backgroud,so load action");
        // Removing pending heartbeats first keeps at most one queued, so rapid foreground and
        // background switches do not stack polls.
        mHandler.removeMessages(TYPE_MESSAGE_HEARTBEAT);
        Message message = Message.obtain();
        message.what = TYPE_MESSAGE_HEARTBEAT;
        message.arg1 = ARG_HEART_BEAT_TYPE_FOR_BACKEND;
        mHandler.sendMessage(message);
    }

    @Override
    public void onForeground() {
        Flog.v(TAG, " on foreground,so load action");
        mHandler.removeMessages(TYPE_MESSAGE_HEARTBEAT);
        Message message = Message.obtain();
        message.what = TYPE_MESSAGE_HEARTBEAT;
        message.arg1 = ARG_HEART_BEAT_TYPE_FOR_FRONT;
        mHandler.sendMessage(message);
    }

    public void onImmediateStart() {
        Flog.v(TAG, "on immediateStart,so load action");
        // Status is set to running before posting so the handler reschedules after this first
        // poll.
        mCurrentRunStatus = STATUS_RUNNING;
        mHandler.removeMessages(TYPE_MESSAGE_HEARTBEAT);
        mHandler.sendEmptyMessage(TYPE_MESSAGE_HEARTBEAT);
    }

    @Override
    public void onLoginSuccess() {
        Flog.v(TAG, " onLoginSuccess , so reload action");
        mCurrentRunStatus = STATUS_RUNNING;
        mHandler.removeMessages(TYPE_MESSAGE_HEARTBEAT);
        mHandler.sendEmptyMessage(TYPE_MESSAGE_HEARTBEAT);
    }

    @Override
    public void onLogout() {
        Flog.v(TAG, " on loginOut ,so  stop load action");
        // Pending heartbeats are removed. A message already being handled finishes its request,
        // then sees STATUS_NONE and does not reschedule.
        mCurrentRunStatus = STATUS_NONE;
        mHandler.removeMessages(TYPE_MESSAGE_HEARTBEAT);
    }


    /**
     * Callbacks are invoked on the ActionTask handler thread, not the main thread.
     */
    public interface ActionProcesser {
        void onFailed();

        void onNoConfig();

        void process(Object action);
    }

}
