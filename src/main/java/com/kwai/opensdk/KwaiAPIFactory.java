/*
 * Holds the open SDK's process-wide state in static fields: the settings from init, the single
 * IKwaiAPI, the login state (game token, login flag, auth response), the handlers of the login,
 * bind and live flows in progress, and one listener list per result type. Before init, sContext is
 * null, so the getters return null, token saving is skipped and createKwaiAPI falls back to
 * GlobalData's context. onGetGameToken saves each token to SharedPreferences and init restores it,
 * so the account outlives a restart; clearLoginState removes both copies.
 */
package com.kwai.opensdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.appcheck.KwaiAppChecker;
import com.kwai.opensdk.bind.BindCallback;
import com.kwai.opensdk.certification.CertificationHelper;
import com.kwai.opensdk.common.ActivityTracker;
import com.kwai.opensdk.common.Analytics;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.globalconfig.GlobalConfig;
import com.kwai.opensdk.common.globalconfig.GlobalConfigListener;
import com.kwai.opensdk.common.util.ILog;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.live.LiveResultCallback;
import com.kwai.opensdk.login.KwaiLoginHandler;
import com.kwai.opensdk.login.auth.response.AuthResponse;
import com.kwai.opensdk.pay.ICashListener;
import com.kwai.opensdk.pay.IPayListener;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Entry of the open SDK: init wires it to the host (log sink, GlobalConfig listener,
 * certification, activity tracking) and it keeps the login state, the handlers of the pages in
 * flight and the client listeners.
 */
public final class KwaiAPIFactory {
    /**
     * Passed to CertificationHelper.init together with CHANNEL, and returned by getVersion.
     */
    private static final String VERSION = "1.0.0";
    private static final String CHANNEL = "kwai";
    /**
     * The SharedPreferences file and key that hold the last token as GameToken.toJSON() text,
     * which init reads back through the GameToken(String) constructor.
     */
    private static final String PREF = "kwai_opensdk_login";
    private static final String KEY_TOKEN = "game_token";

    /**
     * This is the application context once init has run and null before that, which the guarded
     * writes and createKwaiAPI check.
     */
    private static Context sContext;
    private static String sAppId;
    private static boolean sTouristAllow;
    private static boolean sDebug;
    private static boolean sHasChange;
    private static IKwaiAPI sApi;

    /**
     * Volatile, so a token written on one thread is seen by other threads without locking.
     * reportLogin and clearLoginState copy it to a local before using it.
     */
    private static volatile GameToken sGameToken;
    /**
     * Set to true only by onGetGameToken. A token restored by init leaves this false, so
     * getGameToken can be non-null while isLogin is false.
     */
    private static volatile boolean sIsLogin;
    private static volatile AuthResponse sAuthResponse;

    /**
     * The handler of the page in flight for each flow; other code sets and reads them, and this
     * class only stores them.
     */
    private static volatile KwaiLoginHandler sLoginHandler;
    private static volatile BindCallback sBindCallback;
    private static volatile LiveResultCallback sLiveCallback;

    /**
     * Each list is a CopyOnWriteArrayList, so callers can loop over the list the getters return
     * while listeners are added or removed, without a ConcurrentModificationException.
     */
    private static final List<ILoginListener> sLoginListeners = new CopyOnWriteArrayList<>();
    private static final List<IPayListener> sPayListeners = new CopyOnWriteArrayList<>();
    private static final List<ICashListener> sCashListeners = new CopyOnWriteArrayList<>();
    private static final List<IBindListener> sBindListeners = new CopyOnWriteArrayList<>();
    private static final List<ILiveListener> sLiveListeners = new CopyOnWriteArrayList<>();
    private static final List<IWatchLiveListener> sWatchLiveListeners = new CopyOnWriteArrayList<>();

    private KwaiAPIFactory() {
    }

    /**
     * Shares the class lock with createKwaiAPI, so createKwaiAPI runs either before init starts or
     * after all of its fields are set.
     */
    public static synchronized void init(Context context, String appId, boolean touristAllow, boolean debug,
                                         boolean accountSwitch, ILog log, GlobalConfigListener listener) {
        // Keeps the application context when one exists, so an Activity passed in is not held in a
        // static field; its Application is stored in its place.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sAppId = appId;
        sTouristAllow = touristAllow;
        sDebug = debug;
        sHasChange = accountSwitch;
        Log.setLog(log);
        GlobalConfig.setListener(listener);
        CertificationHelper.init(sContext, CHANNEL, VERSION);
        // Activity tracking needs an Application; a context whose getApplicationContext() is null
        // and is not itself an Application skips it.
        if (sContext instanceof Application) {
            ActivityTracker.getInstance().register((Application) sContext);
        }
        // The last account comes back so a later login can refresh its token.
        String saved = prefs().getString(KEY_TOKEN, null);
        // A token already in memory wins over the saved one, for example after onGetGameToken
        // followed by a second init. A missing or empty saved string restores nothing.
        if (sGameToken == null && !TextUtils.isEmpty(saved)) {
            sGameToken = new GameToken(saved);
        }
    }

    /**
     * The API object (one). Made before init, it works on the host's application context.
     */
    public static synchronized IKwaiAPI createKwaiAPI() {
        // Built only once. A later init with another context does not rebuild it.
        if (sApi == null) {
            sApi = new KwaiAPIImpl(sContext != null ? sContext : GlobalData.getContext());
        }
        return sApi;
    }

    /**
     * Throws NullPointerException when sContext is null; every caller except init checks it first.
     */
    private static SharedPreferences prefs() {
        return sContext.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static String getVersion() {
        return VERSION;
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getAppId() {
        return sAppId;
    }

    public static boolean isTouristAllow() {
        return sTouristAllow;
    }

    public static boolean iSDebug() {
        return sDebug;
    }

    public static boolean getHasChange() {
        return sHasChange;
    }

    /**
     * Whether the companion app is installed (its signature can't be checked here).
     */
    public static boolean validateApp() {
        // Returns false before init instead of failing.
        return sContext != null && KwaiAppChecker.isKwaiAppInstalled(sContext);
    }

    public static GameToken getGameToken() {
        return sGameToken;
    }

    public static void onGetGameToken(GameToken gameToken) {
        // A null token is ignored and the current login stays as it is.
        if (gameToken == null) {
            return;
        }
        sGameToken = gameToken;
        sIsLogin = true;
        if (sContext != null) {
            // Written with apply(), which saves in the background. Before init this step is
            // skipped, so a later init cannot restore that token.
            prefs().edit().putString(KEY_TOKEN, gameToken.toJSON()).apply();
        }
        // Runs on every accepted token, whether it comes from a fresh login or a refresh.
        CertificationHelper.startAntiAddict(sAppId, gameToken);
    }

    public static boolean isLogin() {
        return sIsLogin;
    }

    public static boolean isTouristLogin() {
        return sGameToken != null && sGameToken.isTourist();
    }

    public static void clearLoginState() {
        // Copied first because sGameToken is set to null below, while its game id is still needed
        // to clear the certification result.
        GameToken token = sGameToken;
        sGameToken = null;
        sIsLogin = false;
        sAuthResponse = null;
        if (sContext != null) {
            prefs().edit().remove(KEY_TOKEN).apply();
        }
        // With no token, null is passed as the game id.
        CertificationHelper.clearQueryResult(token == null ? null : token.getGameId());
    }

    public static void reportLogin() {
        GameToken token = sGameToken;
        HashMap<String, String> map = new HashMap<>();
        // Before any login the event is still reported, with an empty map.
        if (token != null) {
            map.put("game_id", token.getGameId());
            map.put("tourist", String.valueOf(token.isTourist()));
            // The values are booleans turned into text, for example "true".
            map.put("refresh", String.valueOf(token.isLoginByRefreshToken()));
        }
        Analytics.report("allin_sdk_kwai_login_success", map);
    }

    public static void saveAuthResponse(AuthResponse authResponse) {
        // Only stored; clearLoginState is the one method here that sets it back to null.
        sAuthResponse = authResponse;
    }

    public static KwaiLoginHandler getLoginHandler() {
        return sLoginHandler;
    }

    public static void setLoginHandler(KwaiLoginHandler handler) {
        sLoginHandler = handler;
    }

    public static BindCallback getBindCallback() {
        return sBindCallback;
    }

    public static void setBindHandler(BindCallback callback) {
        sBindCallback = callback;
    }

    public static LiveResultCallback getLiveCallback() {
        return sLiveCallback;
    }

    public static void setLiveHandler(LiveResultCallback callback) {
        sLiveCallback = callback;
    }

    /**
     * Skips null listeners and ones already present (by equals), so registering a listener twice
     * does not make it fire twice.
     */
    private static <T> void add(List<T> list, T item) {
        if (item != null && !list.contains(item)) {
            list.add(item);
        }
    }

    public static void registerLoginListener(ILoginListener listener) {
        add(sLoginListeners, listener);
    }

    public static void unRegisterLoginListener(ILoginListener listener) {
        // Removing a listener that is absent, or null, changes nothing.
        sLoginListeners.remove(listener);
    }

    public static void registerPayListener(IPayListener listener) {
        add(sPayListeners, listener);
    }

    public static void unRegisterPayListener(IPayListener listener) {
        sPayListeners.remove(listener);
    }

    public static void registerCashListener(ICashListener listener) {
        add(sCashListeners, listener);
    }

    public static void unRegisterCashListener(ICashListener listener) {
        sCashListeners.remove(listener);
    }

    public static void registerBindListener(IBindListener listener) {
        add(sBindListeners, listener);
    }

    public static void unRegisterBindListener(IBindListener listener) {
        sBindListeners.remove(listener);
    }

    public static void registerLiveListener(ILiveListener listener) {
        add(sLiveListeners, listener);
    }

    public static void unRegisterLiveListener(ILiveListener listener) {
        sLiveListeners.remove(listener);
    }

    public static void registerWatchLiveListener(IWatchLiveListener listener) {
        add(sWatchLiveListeners, listener);
    }

    public static void unRegisterWatchLiveListener(IWatchLiveListener listener) {
        sWatchLiveListeners.remove(listener);
    }

    /**
     * Returns the list itself, not a copy, so adding to it directly skips the null and duplicate
     * checks in add.
     */
    public static List<ILoginListener> getClientLoginListenerList() {
        return sLoginListeners;
    }

    public static List<IPayListener> getPayListeners() {
        return sPayListeners;
    }

    public static List<ICashListener> getCashListeners() {
        return sCashListeners;
    }

    public static List<IBindListener> getClientBindListenerList() {
        return sBindListeners;
    }

    public static List<ILiveListener> getClientLiveListenerList() {
        return sLiveListeners;
    }

    public static List<IWatchLiveListener> getClientWatchListenerList() {
        return sWatchLiveListeners;
    }
}
