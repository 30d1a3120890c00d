package com.kwai.opensdk.allin.internal.manager;

import android.text.TextUtils;

import com.kwai.opensdk.allin.client.model.User;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * Fetches the game user's info (user_info). Blocking: callers run it off the main thread.
 */
public class UserInfoManager {

    /** Never throws and never returns null: on any failure the result is an empty User. */
    public static User queryUserInfo(String gameId, String token) {
        User user = new User();
        if (TextUtils.isEmpty(gameId) || TextUtils.isEmpty(token)) {
            return user;
        }
        Map<String, String> params = new HashMap<>();
        params.put("app_id", DataUtil.getAppId());
        params.put("game_id", gameId);
        params.put("game_token", token);
        try {
            Response response = OkHttpManager.getOkHttpClient(null).newCall(OkHttpManager.getDefaultRequestBuild()
                    .url(OkHttpManager.buildUrl(Constant.getUserInfo() + "?", params)).get().build()).execute();
            Flog.d("UserInfoManager", "user_info " + response.code() + " " + (response.body() == null ? "" : response.body().string()));
            response.close();
        } catch (Exception e) {
            Flog.e("UserInfoManager", "user_info fail " + e.getMessage());
        }
        return user;
    }
}
