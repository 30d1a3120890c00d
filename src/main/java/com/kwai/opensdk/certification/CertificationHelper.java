/*
 * Static state shared by the certification code: the application context, the channel and SDK
 * version strings read when request headers are built, the registered result callbacks and a
 * per-game cache of query results. init must run before startCertification, which takes its
 * context from here. The anti-addiction methods pass straight through to the AddictionManager
 * singleton.
 */
package com.kwai.opensdk.certification;

import android.content.Context;
import android.text.TextUtils;

import com.kwai.opensdk.certification.antiaddiction.AddictionManager;
import com.kwai.opensdk.certification.antiaddiction.AntiAddictCallback;
import com.kwai.opensdk.certification.antiaddiction.GameAntiAddictListener;
import com.kwai.opensdk.common.data.AddictionInfo;
import com.kwai.opensdk.common.data.GameToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CertificationHelper {
    private static Context appContext;
    /**
     * Maps a game id to its latest parsed query result, written by queryUserCertification.
     */
    private static Map<String, CertificationResult> queryResults = new HashMap<String, CertificationResult>();
    public static String channel;
    public static String sdkVersion;
    /**
     * Copy-on-write, so a callback may remove itself while this list is being iterated without a
     * ConcurrentModificationException, as the wrapper in startCertification does.
     */
    private static CopyOnWriteArrayList<CertificationCallback> callbacks = new CopyOnWriteArrayList();

    static{
        // Empty defaults mean request headers carry an empty string, not null, before init runs.
        channel ="";
        sdkVersion ="";
    }

    public static void init(Context context,String channel,String sdk){
        appContext = context;
        CertificationHelper.channel = channel;
        sdkVersion = sdk;
    }

    /**
     * Null and already-registered callbacks are ignored, so each callback appears at most once.
     */
    public synchronized static void addCallback(CertificationCallback callback){
        if(callback != null && !callbacks.contains(callback)){
            callbacks.add(callback);
        }
    }

    public synchronized static void removeCallback(CertificationCallback callback){
        if(callback != null){
            callbacks.remove(callback);
        }
    }

    /**
     * Returns the live list, not a copy, so changes through it affect registration.
     */
    public static List<CertificationCallback> getCallbacks() {
        return callbacks;
    }

    public static void putQueryResult(String gameId,CertificationResult result){
        if(!TextUtils.isEmpty(gameId) && result != null){
            queryResults.put(gameId,result);
        }
    }

    /**
     * The anti-addiction state is reset even when gameId is empty and nothing is removed.
     */
    public static void clearQueryResult(String gameId){
        if(!TextUtils.isEmpty(gameId)){
            queryResults.remove(gameId);
        }
        AddictionManager.getInstance().reset();
    }

    public static void startAntiAddict(String appId,GameToken gameToken){
        AddictionManager.getInstance().start(appId,gameToken);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAntiAddictListener(GameAntiAddictListener listener) {
        AddictionManager.getInstance().setListener(listener);
    }

    public static GameAntiAddictListener getAntiAddictListener() {
        return AddictionManager.getInstance().getListener();
    }

    public static void setAntiAddictCallback(AntiAddictCallback callback) {
        AddictionManager.getInstance().setCallback(callback);
    }

    public static void setAntiAddictCustomUI(boolean customUI) {
        AddictionManager.getInstance().setCustomUI(customUI);
    }

    public static void syncAntiAddict() {
        AddictionManager.getInstance().sync();
    }

    public static void setAntiAddictTakeOver(boolean takeOver) {
        AddictionManager.getInstance().setTakeOver(takeOver);
    }

    public static void updateAddictionInfo(AddictionInfo addictionInfo) {
        AddictionManager.getInstance().updateAddictionInfo(addictionInfo);
    }
}
