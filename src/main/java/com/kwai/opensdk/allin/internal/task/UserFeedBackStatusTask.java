/*
 * Checks with the server whether the user's feedback has new replies and passes the answer to
 * every registered feedback listener. One eagerly created instance takes part in task dispatch.
 * Its three lifecycle hooks and checkInBackground all lead to fetchNewReplyStatus, which sends a
 * blocking OkHttp GET on whatever thread calls it. The request is skipped when no game id is set
 * or feedback is disabled, and any failure is only logged.
 */
package com.kwai.opensdk.allin.internal.task;

import android.text.TextUtils;

import com.kwai.opensdk.allin.client.AllInFeedBackClient;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.listener.AllInFeedBackListener;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class UserFeedBackStatusTask extends TaskDespatchManager.Task {

    private static UserFeedBackStatusTask instance = new UserFeedBackStatusTask();

    private UserFeedBackStatusTask() {
    }

    public static UserFeedBackStatusTask getInstance() {
        return instance;
    }


    /**
     * The app_id parameter is appended straight after the base reply-status URL, so that base must
     * already end with the query separator.
     */
    private static String getUrl() {
        return Constant.getHasNewReplayUrl()
                + "app_id=" + GlobalData.getProperties().get("kwai_app_id");
    }

    @Override
    public void onForegroundDelay20SecondMainProcess() {
        if (!TextUtils.isEmpty(AllInSDKClient.getGameId())) {
            fetchNewReplyStatus();
        }
    }

    @Override
    public void onLoginSuccess() {
        // Unlike the other hooks this one does not check the game id first; fetchNewReplyStatus
        // still returns early when the id is empty.
        fetchNewReplyStatus();
    }

    @Override
    public void onNetworkConnectMainProcess() {
        if (!TextUtils.isEmpty(AllInSDKClient.getGameId())) {
            fetchNewReplyStatus();
        }
    }

    private void fetchNewReplyStatus() {
        if (TextUtils.isEmpty(AllInSDKClient.getGameId())) {
            return;
        }
        if (!AllInFeedBackClient.isFeedBackEnable()) {
            return;
        }
        String url = getUrl();
        Request request = OkHttpManager.getDefaultRequestBuild()
                .get()
                .url(url)
                .build();
        try {
            OkHttpClient okHttpClient = OkHttpManager.getOkHttpClient(null);
            Call call = okHttpClient.newCall(request);
            // execute() is synchronous and blocks until the response arrives; checkInBackground
            // exists to move this off the caller's thread.
            Response response = call.execute();
            if (response != null && response.isSuccessful()) {
                String content = response.body().string();
                if (!TextUtils.isEmpty(content)) {
                    JSONObject jsonObject = new JSONObject(content);
                    // Only result == 1 counts; optInt gives 0 for a missing key, so a reply
                    // without "result" notifies nobody, and a missing "has_new" is reported as
                    // false.
                    int result = jsonObject.optInt("result");
                    if (result == 1) {
                        boolean hasNew = jsonObject.optBoolean("has_new");
                        for (AllInFeedBackListener feedBackListener : AllInFeedBackClient.getAllInFeedBackListener()) {
                            // Listeners are called on the thread that ran the request, not on the
                            // UI thread.
                            feedBackListener.onNewReplyChange(hasNew);
                        }
                    }
                }
            } else {
                // Only a non-null but unsuccessful response is logged with its HTTP code and
                // message and then closed here.
                String tag = "UserFeedBackStatusTask";
                if (response != null) {
                    Flog.e(tag, "获取是否有新通知失败" + ":" + response.code() + " " + response.message());
                    response.close();
                }
            }
        } catch (Exception e) {
            // Network errors and malformed JSON both land here; they are logged and swallowed, and
            // listeners are not told anything.
            Flog.e("UserFeedBackStatusTask", e.getMessage());
            Flog.logException(e);
        }

    }

    /**
     * Runs the same checks and request on a ThreadUtil worker so that the blocking call does not
     * tie up the caller.
     */
    public void checkInBackground() {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                fetchNewReplyStatus();
            }
        });
    }
}
