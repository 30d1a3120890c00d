/*
 * Sends account requests for the game SDK to two servers, a passport server and a game API server,
 * and turns the replies into results the SDK uses: SMS and quick phone login, token refresh, guest
 * and code login, live-stream credentials, account binding, logout and user lookups. Every public
 * method takes the same path: check its arguments, stop early if NetworkUtil reports no network
 * type, build a URL from an ApiConfig base, send it through NetUtil with the headers from
 * getCommonHeaders, then read the JSON reply. The passport methods set one-off cookies through
 * NetUtil.setOnceCookie and hand back the raw body, while the game API methods decode it into
 * LoginResult, LiveInfo, a bind response or a plain string. The local failure codes -1000, -1001
 * and -10002 set here are among those getErrorMessage turns into localized text. Successful logins
 * pass the server clock to TimeSyncManager, and two of them store a refresh token in AccountStore.
 */
package com.kwai.opensdk.appcheck;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.bind.GameBindKwaiResponse;
import com.kwai.opensdk.certification.CertificationHelper;
import com.kwai.opensdk.common.ApiConfig;
import com.kwai.opensdk.common.TimeSyncManager;
import com.kwai.opensdk.common.data.AddictionInfo;
import com.kwai.opensdk.common.data.CertificationInfo;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.data.PWFreeType;
import com.kwai.opensdk.common.globalconfig.GlobalConfig;
import com.kwai.opensdk.common.util.AccountStore;
import com.kwai.opensdk.common.util.DeviceIdProvider;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.NetUtil;
import com.kwai.opensdk.common.util.NetworkUtil;
import com.kwai.opensdk.common.util.PackageUtil;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.opensdk.login.LoginResult;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * <pre>
 *     desc   : 用户信息相关管理
 * </pre>
 */

public class GameTokenManager {


    /**
     * Asks the passport server to send an SMS code to the phone and returns the raw response body
     * for the caller to parse. It returns "" when the context is null, an argument is empty or no
     * network type is reported.
     */
    public static String requestMobileCode(Context context, String countryCode, String phone) {
        if (context == null || TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(phone)) {

            // The log names only an empty countryCode or phone. A null context with valid strings
            // logs just the prefix and padding spaces.
            StringBuilder orgmsg = new StringBuilder(" requestMobileCode error");
            if (TextUtils.isEmpty(countryCode)) {
                orgmsg.append(" countryCode is null ");
            } else {
                orgmsg.append("  ");
            }
            orgmsg.append(" ").append(TextUtils.isEmpty(phone) ? " phone is null " : "");

            com.kwai.opensdk.common.util.Log.e("GameTokenManager", orgmsg.toString());
            return "";
        }

        // A null network type counts as offline, so nothing is sent. getCommonHeaders reads the
        // same value again for its network-type header.
        String netWorkType = NetworkUtil.getNetWorkType(context);
        if (netWorkType == null) {
            return "";
        }

        String url = ApiConfig.getPassportUrl() + "/pass/kuaishou/sms/requestMobileCode";

        // The device id and language travel as cookies, not headers. The language joins language
        // and country with a hyphen, e.g. "en-US", whereas the locale header uses an underscore.
        Map<String, String> requestCookies = new HashMap<>();
        requestCookies.put("did", GlobalConfig.getDeviceId(context));
        requestCookies.put("language", Locale.getDefault().getLanguage() + "-"  + Locale.getDefault().getCountry());

        NetUtil.setOnceCookie(requestCookies);

        Map<String, String> params = new HashMap<>();
        params.put("sid", "kuaishou.oauth");
        params.put("type", "53");
        params.put("countryCode", countryCode);
        params.put("phone", phone);

        String body = NetUtil.postFrom(url, params, getCommonHeaders(context));

        // Installs an empty cookie map once the post returns, following the setOnceCookie call
        // made before the request.
        NetUtil.setOnceCookie(new HashMap<String, String>());
        return body;
    }

    /**
     * Trades the SMS code sent through requestMobileCode for a passport login reply and returns
     * the raw body. It keeps the same early exits, and smsCode is also required.
     */
    public static String getTokenByMobileCode(Context context, String countryCode, String phone, String smsCode) {
        if (context == null || TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(smsCode)) {
            // As in requestMobileCode, the message lists each empty field, and a null context is
            // not named in it.
            StringBuilder orgmsg = new StringBuilder(" getTokenByMobileCode error");
            if (TextUtils.isEmpty(countryCode)) {
                orgmsg.append(" countryCode is null ");
            } else {
                orgmsg.append("  ");
            }
            orgmsg.append(" ").append(TextUtils.isEmpty(phone) ? " phone is null " : "").append(" ");
            orgmsg.append(TextUtils.isEmpty(smsCode) ? " smsCode is null " : "");

            com.kwai.opensdk.common.util.Log.e("GameTokenManager", orgmsg.toString());
            return "";
        }

        String netWorkType = NetworkUtil.getNetWorkType(context);
        if (netWorkType == null) {
            return "";
        }

        String url = ApiConfig.getPassportUrl() + "/pass/kuaishou/login/mobileCode";

        Map<String, String> requestCookies = new HashMap<>();
        requestCookies.put("did", GlobalConfig.getDeviceId(context));
        requestCookies.put("language", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
        NetUtil.setOnceCookie(requestCookies);

        Map<String, String> params = new HashMap<>();
        params.put("sid", "kuaishou.oauth");
        params.put("countryCode", countryCode);
        params.put("phone", phone);
        params.put("smsCode", smsCode);
        params.put("createId", "true");

        String body = NetUtil.postFrom(url, params, getCommonHeaders(context));
        // Clears the cookies set before this request, as in requestMobileCode.
        NetUtil.setOnceCookie(new HashMap<String, String>());

        return body;
    }

    /**
     * Sends a multiUserToken together with the chosen targetUserId and returns the raw body.
     * countryCode is not part of the check, so it may go out empty or null, unlike in the two SMS
     * methods.
     */
    public static String getTokenByTargetId(Context context, String countryCode, String phone, String multiUserToken, String targetUserId) {
        if (context == null || TextUtils.isEmpty(phone) || TextUtils.isEmpty(multiUserToken) || TextUtils.isEmpty(targetUserId)) {
            StringBuilder orgmsg = new StringBuilder(" getTokenByTargetId error ");
            orgmsg.append(TextUtils.isEmpty(phone) ? " phone is null " : "").append(" ");
            orgmsg.append(TextUtils.isEmpty(multiUserToken) ? " multiUserToken is null": "").append(" ");
            orgmsg.append(TextUtils.isEmpty(targetUserId) ? " targetUserId is null" : "");
            com.kwai.opensdk.common.util.Log.e("GameTokenManager", orgmsg.toString());
            return "";
        }

        String netWorkType = NetworkUtil.getNetWorkType(context);
        if (netWorkType == null) {
            return "";
        }

        String url = ApiConfig.getPassportUrl() + "/pass/kuaishou/login/multiUserToken";

        Map<String, String> requestCookies = new HashMap<>();
        requestCookies.put("did", GlobalConfig.getDeviceId(context));
        requestCookies.put("language", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
        NetUtil.setOnceCookie(requestCookies);

        Map<String, String> params = new HashMap<>();
        params.put("sid", "kuaishou.oauth");
        params.put("countryCode", countryCode);
        params.put("phone", phone);
        params.put("multiUserToken", multiUserToken);
        params.put("targetUserId", targetUserId);

        String body = NetUtil.postFrom(url, params, getCommonHeaders(context));
        // Same cookie reset as the other passport calls.
        NetUtil.setOnceCookie(new HashMap<String, String>());

        return body;
    }

    // 手机号快捷登录
    public static String phoneQuickLogin(Context context, String token, String appId, PWFreeType type) {
        // type must be non-null because type.getValue() is read below. appId is not checked and is
        // put into the request as given.
        if (context == null || TextUtils.isEmpty(token) || type == null) {
            StringBuilder orgmsg = new StringBuilder(" phoneQuickLogin error ");
            orgmsg.append(TextUtils.isEmpty(token) ? "token is null" : "").append(" ");
            orgmsg.append(type == null ? "type is null" : "");
            com.kwai.opensdk.common.util.Log.e("GameTokenManager", orgmsg.toString());
            return "";
        }

        String netWorkType = NetworkUtil.getNetWorkType(context);
        if (netWorkType == null) {
            return "";
        }

        String url = ApiConfig.getPassportUrl() + "/pass/kuaishou/login/quick";

        Map<String, String> requestCookies = new HashMap<>();
        requestCookies.put("did", GlobalConfig.getDeviceId(context));
        requestCookies.put("language", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
        NetUtil.setOnceCookie(requestCookies);

        Map<String, String> params = new HashMap<>(3);
        params.put("sid", "kuaishou.oauth");
        params.put("token", token);
        params.put("appId", appId);
        // The enum travels as its numeric value written in decimal text.
        params.put("type", String.valueOf(type.getValue()));
        params.put("createId", "true");
        // kpn comes from the app id registered with the SDK factory, independent of the appId
        // argument.
        params.put("kpn", KwaiAPIFactory.getAppId());

        String body = NetUtil.postFrom(url, params, getCommonHeaders(context));
        NetUtil.setOnceCookie(new HashMap<String, String>());

        return body;
    }

    // 获取用户名
    public static String getUserName(Context context, String appId, String gameId, String gameToken) {
        // In the test environment the ids are logged, but gameToken appears only when it is null
        // or empty; any real value is shown as "***".
        if ((TextUtils.isEmpty(appId)) || (TextUtils.isEmpty(gameId)) || (TextUtils.isEmpty(gameToken))) {
            if (GlobalConfig.isTestEnv()) {
                Log.e("GameTokenManager", " appId is " + appId + " gameId " + gameId + " gameToken " + (TextUtils.isEmpty(gameToken) ? gameToken : "***"));
            }
            return "";
        }

        String netWorkType = NetworkUtil.getNetWorkType(context);
        if (netWorkType == null) {
            return "";
        }

        String url = ApiConfig.getGameApiUrl() + "/game/user_info";

        Map<String, String> params = new HashMap<>(3);
        params.put("app_id", appId);
        params.put("game_id", gameId);
        params.put("game_token", gameToken);

        // A GET with the three ids as parameters. The reply's user_name field is the only thing
        // kept.
        String body = NetUtil.get(url, params, getCommonHeaders(context));

        if (TextUtils.isEmpty(body)) {
            return "";
        }

        // A parse failure, a missing field and a blank name all yield "", so the caller cannot
        // tell them apart.
        try {
            JSONObject bodyJson = new JSONObject(body);
            return bodyJson.optString("user_name", "");
        } catch (Throwable e) {
            Log.e("GameTokenManager", " verificationGameToken " + e.toString());
        }
        return "";
    }

    // 如果游戏token过期，可根据refresh_token换取新的game_token
    public static LoginResult refreshGameToken(Context context, String appId, String gameId, String refreshToken, boolean adult, boolean anonymous) {
        // Returns null for missing ids, no network, an empty body or unparsable JSON. In every
        // other case it returns a LoginResult whose code is the server's "result" field.
        if ((TextUtils.isEmpty(appId)) || (TextUtils.isEmpty(gameId)) || (TextUtils.isEmpty(refreshToken))) {
            if (GlobalConfig.isTestEnv()) {
                Log.e("GameTokenManager", " appId is " + appId + " gameId " + gameId + " refreshToken " + (TextUtils.isEmpty(refreshToken) ? refreshToken : "***"));
            }
            return null;
        }

        String netWorkType = NetworkUtil.getNetWorkType(context);
        if (netWorkType == null) {
            return null;
        }

        String url = ApiConfig.getGameApiUrl() + "/game/refresh_token";

        Map<String, String> params = new HashMap<>(3);
        params.put("app_id", appId);
        params.put("game_id", gameId);
        params.put("refresh_token", refreshToken);

        String body = NetUtil.postFrom(url, params, getCommonHeaders(context));

        if (TextUtils.isEmpty(body)) {
            return null;
        }

        try {
            JSONObject bodyJson = new JSONObject(body);

            LoginResult gameTokenResult = new LoginResult();
            // optInt gives 0 when "result" is absent or not numeric; getErrorMessage reports code
            // 0 as a server error when no error_msg came back.
            gameTokenResult.setResultCode(bodyJson.optInt("result"));
            gameTokenResult.setErrorMsg(bodyJson.optString("error_msg"));

            // Only result 1 counts as success. Any other value returns the code and message
            // without a GameToken, which refreshGameTokenValue turns into null.
            if (bodyJson.optInt("result", 0) == 1) {
                String gameToken = bodyJson.optString("game_token");
                String tokenSign = bodyJson.optString("token_sign");
                // ts falls back to 0 when missing, and that 0 is still handed to syncServerTime.
                long ts = bodyJson.optLong("ts");
                // optString returns a nested object as its JSON text, so the re-parse below works
                // whether the server sends an object or a string holding JSON.
                String jsonAddiction = bodyJson.optString("addiction");
                String certificationString = bodyJson.optString("certification");

                TimeSyncManager.getInstance().syncServerTime(context, ts);

                // The game id is the argument, not a response field, and the adult and anonymous
                // flags are the caller's own values.
                GameToken tokenValue = new GameToken(gameId, gameToken, tokenSign, adult, anonymous);

                if (!TextUtils.isEmpty(jsonAddiction)) {
                    // A malformed addiction value throws into the catch, which drops the whole
                    // result and returns null even though the server reported success.
                    JSONObject jsonAdOb = new JSONObject(jsonAddiction);
                    AddictionInfo addictionInfo = AddictionInfo.toAddictionInfo(jsonAdOb);
                    if (addictionInfo != null) {
                        tokenValue.setAddictionInfo(addictionInfo);
                    }
                }

                // Certification is optional; when present it is parsed the same way as addiction.
                if (!TextUtils.isEmpty(certificationString)) {
                    JSONObject certificationJson = new JSONObject(certificationString);
                    CertificationInfo certificationInfo = CertificationInfo.toCertificationInfo(certificationJson);
                    if (certificationInfo != null) {
                        tokenValue.setCertificationInfo(certificationInfo);
                    }
                }

                gameTokenResult.setGameToken(tokenValue);
            }
            return gameTokenResult;
        } catch (Throwable e) {
            Log.e("GameTokenManager", " verificationGameToken " + e.toString());
        }
        return null;

    }

    // 游戏token
    public static GameToken refreshGameTokenValue(Context context, String appId, String gameId, String refreshToken, boolean adult, boolean anonymous) {
        // Yields null both when refreshGameToken returns null and when the server's result was not
        // 1.
        GameToken gameToken = null;
        LoginResult gameTokenResult = refreshGameToken(context, appId, gameId, refreshToken, adult, anonymous);
        if (gameTokenResult != null) {
            gameToken = gameTokenResult.getGameToken();
        }
        return gameToken;
    }

    // 游客登录
    public static LoginResult anonymousLogin(Context context, String appId, boolean adult) {
        // The result object is created up front, so every exit returns non-null: -1001 for an
        // empty appId, -1000 for no network, -10002 for an empty body or a parse failure.
        LoginResult gameTokenResult = new LoginResult();
        if (TextUtils.isEmpty(appId)) {
            gameTokenResult.setResultCode(-1001);
            return gameTokenResult;
        }

        String netWorkType = NetworkUtil.getNetWorkType(context);
        if (netWorkType == null) {
            gameTokenResult.setResultCode(-1000);
            return gameTokenResult;
        }

        String url = ApiConfig.getGameApiUrl() + "/game/anonymous";

        Map<String, String> params = new HashMap<>(1);
        params.put("app_id", appId);

        String body = NetUtil.postFrom(url, params, getCommonHeaders(context));

        if (TextUtils.isEmpty(body)) {
            // An empty body is reported as -10002, which getErrorMessage maps to the timeout
            // message key.
            gameTokenResult.setResultCode(-10002);
            return gameTokenResult;
        }

        try {
            JSONObject bodyJson = new JSONObject(body);
            // A missing "result" reads as 0 and so counts as failure.
            int result = bodyJson.optInt("result", 0);
            String errMsg = bodyJson.optString("error_msg");
            gameTokenResult.setResultCode(result);
            gameTokenResult.setErrorMsg(errMsg);

            if (result == 1) {
                long ts = bodyJson.optLong("ts");
                String jsonAddiction = bodyJson.optString("addiction");

                TimeSyncManager.getInstance().syncServerTime(context, ts);

                // The game id, token and sign come from the response. The next flags are passed as
                // !adult then adult, then false, so adult=true gives false, true, false. new_user
                // reads false when absent.
                GameToken tokenValue = new GameToken(bodyJson.optString("game_id"), bodyJson.optString("game_token"), bodyJson.optString("token_sign", ""),
                        !adult, adult, false, bodyJson.optBoolean("new_user"));

                // The refresh token is stored before addiction is parsed. If that parse throws,
                // the stored token stays, but the result becomes -10002 with no GameToken. This
                // path does not read certification.
                AccountStore.saveRefreshToken(context, bodyJson.optString("game_id"), bodyJson.optString("refresh_token"), "kwai");

                if (!TextUtils.isEmpty(jsonAddiction)) {
                    JSONObject jsonAdOb = new JSONObject(jsonAddiction);
                    AddictionInfo addictionInfo = AddictionInfo.toAddictionInfo(jsonAdOb);
                    if (addictionInfo != null) {
                        tokenValue.setAddictionInfo(addictionInfo);
                    }
                }

                gameTokenResult.setGameToken(tokenValue);
            }
        } catch (Throwable e) {
            Log.e("GameTokenManager", " verificationGameToken " + e.toString());
            // Overwrites whatever code the server sent, including a success code of 1.
            gameTokenResult.setResultCode(-10002);
        }
        return gameTokenResult;
    }

    // 真登录
    public static LoginResult loginWithParams(Context context, String platform, String appId, Map<String, String> params) {
        // Same result contract as anonymousLogin: always non-null, with -1001, -1000 or -10002 for
        // local failures.
        LoginResult gameTokenResult = new LoginResult();
        // params must hold at least one entry, but its values are not checked, so loginByCode with
        // a null or empty code still passes.
        if (TextUtils.isEmpty(appId) || params == null || params.isEmpty()) {
            gameTokenResult.setResultCode(-1001);
            return gameTokenResult;
        }

        String netWorkType = NetworkUtil.getNetWorkType(context);
        if (netWorkType == null) {
            gameTokenResult.setResultCode(-1000);
            return gameTokenResult;
        }

        // The query is built by plain concatenation. For example, platform "ks" and appId "123"
        // give "/game/login?platform=ks&app_id=123", while params go in the body through
        // postFormJSON.
        String param = "?platform=" + platform + "&app_id=" + appId;
        String url = ApiConfig.getGameApiUrl() + "/game/login" + param;

        String body = NetUtil.postFormJSON(url, params, getCommonHeaders(context));

        if (TextUtils.isEmpty(body)) {
            gameTokenResult.setResultCode(-10002);
            return gameTokenResult;
        }

        try {
            JSONObject bodyJson = new JSONObject(body);
            int result = bodyJson.optInt("result", 0);
            String errMsg = bodyJson.optString("error_msg");
            gameTokenResult.setResultCode(result);
            gameTokenResult.setErrorMsg(errMsg);

            if (result == 1) {
                long ts = bodyJson.optLong("ts");
                String jsonAddiction = bodyJson.optString("addiction");
                String certificationString = bodyJson.optString("certification");

                TimeSyncManager.getInstance().syncServerTime(context, ts);

                // All three leading flags are false here, unlike anonymousLogin; new_user comes
                // from the response.
                GameToken tokenValue = new GameToken(bodyJson.optString("game_id"), bodyJson.optString("game_token"), bodyJson.optString("token_sign", ""),
                        false, false, false, bodyJson.optBoolean("new_user"));

                if (!TextUtils.isEmpty(jsonAddiction)) {
                    JSONObject jsonAdOb = new JSONObject(jsonAddiction);
                    AddictionInfo addictionInfo = AddictionInfo.toAddictionInfo(jsonAdOb);
                    if (addictionInfo != null) {
                        tokenValue.setAddictionInfo(addictionInfo);
                    }
                }

                if (!TextUtils.isEmpty(certificationString)) {
                    JSONObject certificationJson = new JSONObject(certificationString);
                    CertificationInfo certificationInfo = CertificationInfo.toCertificationInfo(certificationJson);
                    if (certificationInfo != null) {
                        tokenValue.setCertificationInfo(certificationInfo);
                    }
                }

                gameTokenResult.setGameToken(tokenValue);
                // Saved last, after the token is attached. A parse failure in addiction or
                // certification therefore skips storing the refresh token, unlike in
                // anonymousLogin.
                AccountStore.saveRefreshToken(context, bodyJson.optString("game_id"), bodyJson.optString("refresh_token"), "kwai");
            }

        } catch (Throwable e) {
            Log.e("GameTokenManager", " verificationGameToken " + e.toString());
            gameTokenResult.setResultCode(-10002);
        }
        return gameTokenResult;
    }

    /**
     * Wraps the code as the only parameter and logs in with platform "ks" through loginWithParams.
     */
    public static LoginResult loginByCode(Context context, String appId, String code) {
        Map<String, String> params = new HashMap<>(1);
        params.put("code", code);

        return loginWithParams(context, "ks", appId, params);
    }

    // -------------------------------------   直播 开始 -------------------------------------

    public static LiveInfo getLiveToken(Context context, String appId, String gameId, String gameToken, boolean host) {
        // Always returns a LiveInfo, using the same local codes as the login methods: -1001, -1000
        // and -10002.
        LiveInfo liveResult = new LiveInfo();
        if ((TextUtils.isEmpty(appId)) || (TextUtils.isEmpty(gameId)) || (TextUtils.isEmpty(gameToken))) {
            liveResult.setResultCode(-1001);
            return liveResult;
        }

        String netWorkType = NetworkUtil.getNetWorkType(context);
        if (netWorkType == null) {
            liveResult.setResultCode(-1000);
            return liveResult;
        }

        String url;
        // host chooses the streaming token path when true and the watching path when false. Both
        // take the same parameters and read the same response fields.
        if (host) {
            url = ApiConfig.getGameApiUrl() + "/game/live/token";
        } else {
            url = ApiConfig.getGameApiUrl() + "/game/watch-live/token";
        }

        Map<String, String> params = new HashMap<>(3);
        params.put("app_id", appId);
        params.put("game_id", gameId);
        params.put("game_token", gameToken);

        // Sent as a GET, with the ids and token as request parameters.
        String body = NetUtil.get(url, params, getCommonHeaders(context));

        if (TextUtils.isEmpty(body)) {
            liveResult.setResultCode(-10002);
            return liveResult;
        }

        try {
            JSONObject bodyJson = new JSONObject(body);
            int result = bodyJson.optInt("result", 0);
            String errMsg = bodyJson.optString("error_msg");
            liveResult.setResultCode(result);
            liveResult.setErrorMsg(errMsg);

            // The user fields are filled only on success; any field missing from the response
            // becomes "".
            if (result == 1) {
                liveResult.setUserId(bodyJson.optString("uid"));
                liveResult.setServiceToken(bodyJson.optString("service_token"));
                liveResult.setSsecurity(bodyJson.optString("ssecurity"));
                liveResult.setUserIcon(bodyJson.optString("user_head"));
                liveResult.setUserGender(bodyJson.optString("user_gender"));
                liveResult.setUserName(bodyJson.optString("user_name"));
            }
        } catch (Throwable e) {
            Log.e("GameTokenManager", " verificationGameToken " + e.toString());
            // A parse failure replaces the server code with -10002.
            liveResult.setResultCode(-10002);
        }
        return liveResult;
    }

    /**
     * Only appId and code are checked. gameId and gameToken go into the query unchecked, so a null
     * one is concatenated as the text "null".
     */
    public static LiveInfo getLiveAuth(Context context, String appId, String gameId, String gameToken, String code, boolean host) {
        LiveInfo liveResult = new LiveInfo();
        if ((TextUtils.isEmpty(appId)) || (TextUtils.isEmpty(code))) {
            liveResult.setResultCode(-1001);
            return liveResult;
        }

        String netWorkType = NetworkUtil.getNetWorkType(context);
        if (netWorkType == null) {
            liveResult.setResultCode(-1000);
            return liveResult;
        }

        String url;
        if (host) {
            url = ApiConfig.getGameApiUrl() + "/game/live/auth?platform=ks&app_id=" + appId + "&game_id=" + gameId + "&game_token=" + gameToken;
        } else {
            url = ApiConfig.getGameApiUrl() + "/game/watch-live/auth?platform=ks&app_id=" + appId + "&game_id=" + gameId + "&game_token=" + gameToken;
        }

        Map<String, String> params = new HashMap<>(1);
        params.put("code", code);

        // The query carries the ids and token, and the body carries only the code.
        String body = NetUtil.postFormJSON(url, params, getCommonHeaders(context));

        if (TextUtils.isEmpty(body)) {
            liveResult.setResultCode(-10002);
            return liveResult;
        }

        try {
            JSONObject bodyJson = new JSONObject(body);
            int result = bodyJson.optInt("result", 0);
            String errMsg = bodyJson.optString("error_msg");
            liveResult.setResultCode(result);
            liveResult.setErrorMsg(errMsg);

            if (result == 1) {
                liveResult.setUserId(bodyJson.optString("uid"));
                liveResult.setServiceToken(bodyJson.optString("service_token"));
                liveResult.setSsecurity(bodyJson.optString("ssecurity"));
                liveResult.setUserIcon(bodyJson.optString("user_head"));
                liveResult.setUserGender(bodyJson.optString("user_gender"));
                liveResult.setUserName(bodyJson.optString("user_name"));
            }
            // The return inside try is the normal exit. Only an exception reaches the -10002
            // below, which gives the same outcome as the other methods.
            return liveResult;
        } catch (Throwable e) {
            Log.e("GameTokenManager", " verificationGameToken " + e.toString());
        }
        liveResult.setResultCode(-10002);
        return liveResult;
    }

    // -------------------------------------   直播 结束 -------------------------------------

    // -------------------------------------   帐号绑定 开始 -------------------------------------

    public static GameBindKwaiResponse bindAccount(Context context, String appId, String code, String gameId, String gameToken) {
        // Always returns a bind response: -1001 for any empty argument, -1000 for no network,
        // -10002 for an empty or unparsable reply.
        GameBindKwaiResponse bindResult = new GameBindKwaiResponse();
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(code) || TextUtils.isEmpty(gameId) || TextUtils.isEmpty(gameToken)) {
            bindResult.setResultCode(-1001);
            return bindResult;
        }

        String netWorkType = NetworkUtil.getNetWorkType(context);
        if (netWorkType == null) {
            bindResult.setResultCode(-1000);
            return bindResult;
        }

        // The ids and token are concatenated into the query, and the authorization code is posted
        // in the body.
        String url = ApiConfig.getGameApiUrl() + "/game/bind?platform=ks&app_id=" + appId + "&game_id=" + gameId + "&game_token=" + gameToken;

        Map<String, String> params = new HashMap<>(1);
        params.put("code", code);

        String body = NetUtil.postFormJSON(url, params, getCommonHeaders(context));

        if (TextUtils.isEmpty(body)) {
            bindResult.setResultCode(-10002);
            return bindResult;
        }

        try {
            JSONObject bodyJson = new JSONObject(body);
            int result = bodyJson.optInt("result", 0);
            String certificationString = bodyJson.optString("certification");
            String errMsg = bodyJson.optString("error_msg");
            bindResult.setResultCode(result);
            bindResult.setErrorMsg(errMsg);

            // Certification is read whenever present, whatever the result code, so a failed bind
            // may still carry it.
            if (!TextUtils.isEmpty(certificationString)) {
                JSONObject jsonCertification = new JSONObject(certificationString);
                CertificationInfo certificationInfo = CertificationInfo.toCertificationInfo(jsonCertification);
                if (certificationInfo != null) {
                    bindResult.setCertification(certificationInfo);
                }
            }
        } catch (Throwable e) {
            Log.e("GameTokenManager", " verificationGameToken " + e.toString());
            bindResult.setResultCode(-10002);
        }
        return bindResult;
    }

    /**
     * Ends the session on the server. It returns silently on bad input or no network, and the
     * response body is ignored, so the caller gets no outcome.
     */
    public static void logout(Context context, String appId, String gameId, String gameToken) {
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(gameId) || TextUtils.isEmpty(gameToken)) {
            return;
        }

        String netWorkType = NetworkUtil.getNetWorkType(context);
        if (netWorkType == null) {
            return;
        }

        String url = ApiConfig.getGameApiUrl() + "/game/logout";


        Map<String, String> params = new HashMap<>(3);
        params.put("app_id", appId);
        params.put("game_id", gameId);
        params.put("game_token", gameToken);

        NetUtil.postFrom(url, params, getCommonHeaders(context));
    }

    /* get request headers */
    private static Map<String, String> getCommonHeaders(Context context) {
        // Requires a non-null context, because getPackageName is called on it directly. Each
        // public method calls this only after its own argument and network checks.
        Map<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put("device-id", GlobalConfig.getDeviceId(context));
        requestHeaders.put("os-version", Build.VERSION.RELEASE);
        requestHeaders.put("device-model", DeviceIdProvider.getModel());
        // The network type is read a second time here, so it reflects the state when headers are
        // built.
        requestHeaders.put("network-type", NetworkUtil.getNetWorkType(context));
        requestHeaders.put("sdk-version", CertificationHelper.sdkVersion);
        requestHeaders.put("app-version", PackageUtil.getAppVersionName(context));
        // The empty-string prefix turns the package name and the numeric version code into header
        // text.
        requestHeaders.put("package", "" + context.getPackageName());
        requestHeaders.put("app-version-code", "" + PackageUtil.getAppVersionCode(context));
        requestHeaders.put("os", "android");
        requestHeaders.put("user-agent", "game-cloud-sdk");
        requestHeaders.put("channel", "ks");
        // gid is sent only when a global id is set; otherwise the header is left out.
        if (!TextUtils.isEmpty(GlobalConfig.getGlobalId())) {
            requestHeaders.put("gid", GlobalConfig.getGlobalId());
        }

        // Uses an underscore, e.g. "en_US", unlike the hyphenated language cookie.
        requestHeaders.put("locale", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry() );

        return requestHeaders;
    }

    /**
     * A non-empty server message is returned unchanged. Otherwise the code selects a localized
     * string through the SDK factory's context rather than a caller context.
     */
    public static String getErrorMessage(int errorCode, String errorMessage) {
        String errorMsg;
        if (TextUtils.isEmpty(errorMessage)) {
            // -1000, -1001 and -10002 are the local codes set by this class for no network, bad
            // arguments and empty or unparsable replies.
            if (errorCode == -1000) {
                errorMsg = ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_check_network");
            } else if (errorCode == -1001) {
                errorMsg = ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_http_error_param");
            } else if (errorCode == -10002) {
                errorMsg = ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_http_timeout");
            } else if (errorCode == 0) {
                errorMsg = ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_server_error");
            } else if (errorCode == -1003) {
                errorMsg = ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_no_token");
            } else if (errorCode == -1004) {
                errorMsg = ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_token_expired");
            }
            else if (errorCode == 100200100) {
                errorMsg = ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_server_error_param");
            }
            else if (errorCode == 100200500) {
                errorMsg = ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_server_inner_error");
            }
            else if (errorCode == 100201000) {
                errorMsg = ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_server_bind_error");
            }
            else if (errorCode == 100201001) {
                errorMsg = ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_server_login_expired");
            }
            else if (errorCode == 100201101) {
                errorMsg = ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_bind_fail_has_bind_ther_account");
            }
            else if (errorCode == 100201102) {
                errorMsg = ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_bind_fail_this_account_has_bind");
            }
            else if (errorCode == 100202000) {
                errorMsg = ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_login_user_error");
            }
            else if (errorCode == 100202001) {
                errorMsg = ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_login_user_expired");
            }

            else if (errorCode == -1) {
                // -1 yields an empty message, so nothing is shown for it.
                errorMsg = "";
            } else {
                // Unknown codes fill the generic login error template with the code as text; for
                // example, 42 becomes "42" in the template's placeholder.
                errorMsg = String.format(ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_login_error"), "" + errorCode);
            }
        } else {
            errorMsg = errorMessage;
        }

        return errorMsg;
    }

    /*
     * 根据过来的 gameToken相关数据获取openid
     */
    public static String getKsOpenId(Context context, String appId, String gameId, String gameToken) {
        // Same endpoint, parameters and logging as getUserName but reads a different field, so
        // fetching both the name and the open id costs two requests.
        if ((TextUtils.isEmpty(appId)) || (TextUtils.isEmpty(gameId)) || (TextUtils.isEmpty(gameToken))) {
            if (GlobalConfig.isTestEnv()) {
                Log.e("GameTokenManager", " appId is " + appId + " gameId " + gameId + " gameToken " + (TextUtils.isEmpty(gameToken) ? gameToken : "***"));
            }
            return "";
        }

        String netWorkType = NetworkUtil.getNetWorkType(context);
        if (netWorkType == null) {
            return "";
        }

        String url = ApiConfig.getGameApiUrl()  + "/game/user_info";

        Map<String, String> params = new HashMap<>(3);
        params.put("app_id", appId);
        params.put("game_id", gameId);
        params.put("game_token", gameToken);

        String body = NetUtil.get(url, params, getCommonHeaders(context));

        if (TextUtils.isEmpty(body)) {
            return "";
        }

        try {
            JSONObject bodyJson = new JSONObject(body);
            // "" when the field is absent; a parse failure also ends as "" below.
            return bodyJson.optString("ks_openid", "");
        } catch (Throwable e) {
            Log.e("GameTokenManager", " verificationGameToken " + e.toString());
        }
        return "";
    }

}
