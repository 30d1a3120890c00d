/*
 * Keeps the device's push token in shared preferences and registers it with the push server for
 * the current game id. The push service started in initOnAppCreate delivers tokens through
 * setToken, which stores the token and then calls reportToken. Registration runs only when both a
 * stored token and a game id are present, on a worker thread, with an asynchronous request.
 */
package com.kwai.opensdk.allin.internal.push;

import android.app.Application;
import android.text.TextUtils;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import org.json.JSONObject;

import devicepush.DevicePush;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The SDK's push part. The device's push service, started on app create, hands the device token to
 * {@link #setToken}; it is kept in preferences and registered with the game server (push/register)
 * for the logged-in game user.
 */
public class PushImpl {
    /**
     * Preference key of the stored token; a missing token is saved as empty rather than removed.
     */
    private static final String KEY_PUSH_TOKEN = "allin_push_token";
    private static final PushImpl instance = new PushImpl();

    public static PushImpl getInstance() {
        return instance;
    }

    public void initOnAppCreate(Application application) {
        // Logs only whether a token is stored, not its value.
        Flog.d("push", "push token stored:" + !TextUtils.isEmpty(DataUtil.getSPValue(KEY_PUSH_TOKEN)));
        // 启动推送服务，它发放的 token 交给 setToken
        DevicePush.register(application, new DevicePush.TokenListener() {
            @Override
            public void onToken(String token) {
                setToken(token);
            }
        });
    }

    /** Called by a push provider when it gets a token. */
    public void setToken(String token) {
        // A null token is saved as empty, so the report that follows skips the request.
        DataUtil.saveSPValue(KEY_PUSH_TOKEN, token == null ? "" : token);
        reportToken();
    }

    /** Registers the stored token for the current game user, once both are known. */
    public static void reportToken() {
        // Both values are read on the calling thread and captured as finals for the worker.
        final String token = DataUtil.getSPValue(KEY_PUSH_TOKEN);
        final String gameId = AllInSDKClient.getGameId();
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(gameId)) {
            Flog.d("push", "no push token or user, skip register");
            return;
        }
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("token", token);
                    json.put("game_id", gameId);
                    // The body is JSON with token and game_id; the app id goes in the query
                    // string.
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
                    Request request = OkHttpManager.getDefaultRequestBuild().post(body)
                            .url(Constant.getPushUrl(Constant.PUSH_REGISTER) + "?app_id=" + DataUtil.getAppId()).build();
                    // The request is enqueued rather than executed, so the worker returns at once;
                    // a failed call is only logged and not retried.
                    OkHttpManager.getOkHttpClient(null).newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Flog.e("push", "register fail " + e.getMessage());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            Flog.d("push", "register " + response.code());
                            // Closing the response releases its connection, since the body is
                            // never read.
                            response.close();
                        }
                    });
                } catch (Exception e) {
                    // Catches failures while building the JSON or the request, which would
                    // otherwise end the worker's task unlogged.
                    Flog.logException(e);
                }
            }
        });
    }
}
