/*
 * Models a game login token: the token, its signature, the game id, login flags, the login scope
 * and optional anti-addiction data. It is built either from a JSON string or from explicit fields,
 * and toJSON writes back the same keys the string constructor reads, so the KEY_ constants are the
 * contract between the two. Certification data is held only through its setter and is never read
 * from or written to JSON. bindSuccess turns a tourist or standalone login into a regular one.
 */
package com.kwai.opensdk.common.data;

import com.kwai.opensdk.common.util.Log;

import org.json.JSONObject;

public class GameToken {

    private static final String TAG = "GameToken";
    /**
     * Each key is used both by the string constructor and by toJSON; renaming one breaks reading
     * of previously saved tokens.
     */
    private static final String KEY_GAME_TOKEN = "gameToken";
    private static final String KEY_TOKEN_SIGN = "tokenSign";
    private static final String KEY_GAME_ID = "gameId";
    private static final String KEY_TOURIST = "tourist";
    private static final String KEY_STANDALONE = "standalone";
    private static final String KEY_LOGIN_TYPE_BY_REFRESH_TOKEN = "loginByRefreshToken";
    private static final String KEY_ADDICTION_INFO = "addictionInfo";
    private static final String KEY_LOGIN_SCOPE = "loginScope";
    private static final String KEY_NEW_USER = "new_user";
    private String gameToken;
    private String tokenSign;
    private String gameId;
    private boolean isTourist;
    private boolean isStandAlone;
    private boolean loginByRefreshToken;
    private AddictionInfo addictionInfo;
    private String scope;
    private CertificationInfo certificationInfo;
    private boolean isNewUser = false;

    /**
     * Any parse failure is logged and swallowed, so an unparsable string yields an object whose
     * fields stay null or false. Fields read before the failure keep their values. Missing string
     * keys become "" through optString.
     */
    public GameToken(String jsonData) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            this.gameId = jsonObject.optString(KEY_GAME_ID);
            this.gameToken = jsonObject.optString(KEY_GAME_TOKEN);
            this.tokenSign = jsonObject.optString(KEY_TOKEN_SIGN);
            //游客登录
            this.isTourist = jsonObject.optBoolean(KEY_TOURIST);
            //是否免登录
            this.isStandAlone = jsonObject.optBoolean(KEY_STANDALONE);
            this.isNewUser = jsonObject.optBoolean(KEY_NEW_USER);
            this.loginByRefreshToken = jsonObject.optBoolean(KEY_LOGIN_TYPE_BY_REFRESH_TOKEN);
            this.scope = jsonObject.optString(KEY_LOGIN_SCOPE);
            // If addictionInfo exists but is not an object, getJSONObject throws, addictionInfo
            // stays null and the fields set above are kept.
            if (jsonObject.has(KEY_ADDICTION_INFO)) {
                JSONObject addictionInfoJSONObject = jsonObject.getJSONObject(KEY_ADDICTION_INFO);
                if (addictionInfoJSONObject != null) {
                    this.addictionInfo = AddictionInfo.toAddictionInfo(addictionInfoJSONObject);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "GameToken parse " + e.getMessage());
        }
    }

    /**
     * Delegates with loginByRefreshToken and newUser set to false and no addiction data.
     */
    public GameToken(String gameId, String gameToken, String tokenSign,
                     boolean isTourist, boolean standAlone) {
        this(gameId, gameToken, tokenSign, isTourist, standAlone, false, false, null);
    }

    public GameToken(String gameId, String gameToken, String tokenSign,
                     boolean isTourist, boolean standAlone, boolean loginByRefreshToken) {
        this(gameId, gameToken, tokenSign, isTourist, standAlone, loginByRefreshToken, false, null);
    }

    public GameToken(String gameId, String gameToken, String tokenSign,
                     boolean isTourist, boolean standAlone, boolean loginByRefreshToken, boolean newUser) {
        this(gameId, gameToken, tokenSign, isTourist, standAlone, loginByRefreshToken, newUser, null);
    }

    /**
     * Scope and certification data are not set here and stay null until their setters are called.
     */
    public GameToken(String gameId, String gameToken, String tokenSign, boolean isTourist,
                     boolean standAlone, boolean loginByRefreshToken, boolean newUser, AddictionInfo addictionInfo) {
        this.gameId = gameId;
        this.gameToken = gameToken;
        this.tokenSign = tokenSign;
        this.isTourist = isTourist;
        this.isStandAlone = standAlone;
        this.loginByRefreshToken = loginByRefreshToken;
        this.addictionInfo = addictionInfo;
        this.isNewUser = newUser;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getGameToken() {
        return gameToken;
    }

    public void setGameToken(String gameToken) {
        this.gameToken = gameToken;
    }

    public String getTokenSign() {
        return tokenSign;
    }

    public void setTokenSign(String tokenSign) {
        this.tokenSign = tokenSign;
    }

    public boolean isTourist() {
        return isTourist;
    }

    public void setTourist(boolean tourist) {
        isTourist = tourist;
    }

    public void setStandAlone(boolean standAlone){
        isStandAlone = standAlone;
    }

    public boolean isStandAlone() {
        return isStandAlone;
    }

    public boolean isLoginByRefreshToken() {
        return loginByRefreshToken;
    }

    public boolean isNewUser() {
        return isNewUser;
    }

    public void setNewUser(boolean newUser) {
        isNewUser = newUser;
    }

    public void setLoginByRefreshToken(boolean loginByRefreshToken) {
        this.loginByRefreshToken = loginByRefreshToken;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getScope() {
        return scope;
    }

    public void setAddictionInfo(AddictionInfo addictionInfo) {
        this.addictionInfo = addictionInfo;
    }

    public AddictionInfo getAddictionInfo() {
        return addictionInfo;
    }

    public CertificationInfo getCertificationInfo() {
        return certificationInfo;
    }

    public void setCertificationInfo(CertificationInfo certificationInfo) {
        this.certificationInfo = certificationInfo;
    }

    /**
     * Clears both the tourist and standalone flags so the token is then treated as a normal
     * account login.
     */
    public void bindSuccess() {
        this.isTourist = false;
        this.isStandAlone = false;
    }

    /**
     * Returns "" if building the JSON fails. Null string fields such as scope are dropped by put
     * and come back as "" when parsed again.
     */
    public String toJSON() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(KEY_GAME_ID, gameId);
            jsonObject.put(KEY_GAME_TOKEN, gameToken);
            jsonObject.put(KEY_TOKEN_SIGN, tokenSign);
            jsonObject.put(KEY_TOURIST, isTourist);
            jsonObject.put(KEY_LOGIN_TYPE_BY_REFRESH_TOKEN, loginByRefreshToken);
            jsonObject.put(KEY_STANDALONE, isStandAlone);
            jsonObject.put(KEY_LOGIN_SCOPE, scope);
            jsonObject.put(KEY_NEW_USER, isNewUser);
            // The nested object comes from AddictionInfo.toJSONObject, which the string
            // constructor parses back with AddictionInfo.toAddictionInfo.
            if (addictionInfo != null) {
                jsonObject.put(KEY_ADDICTION_INFO, addictionInfo.toJSONObject());
            }
            return jsonObject.toString();
        } catch (Exception e) {
            Log.e(TAG, " toJson error " + e.getMessage());
        }
        return "";
    }

}
