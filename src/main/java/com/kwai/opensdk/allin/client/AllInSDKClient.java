package com.kwai.opensdk.allin.client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.kwai.common.permission.PermissionRemindManager;
import com.kwai.opensdk.allin.client.listener.AllInExitListener;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.internal.AllInSdkClient;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.utils.Constant;


/**
 * The SDK's public entry for the game: Application hooks, init, activity callbacks, exit, pay and
 * the current channel, user and versions.
 */
public class AllInSDKClient {

    /** From Application.attachBaseContext, after super. */
    public static void onAppAttachBaseContext(Application application, Context base) {
        AllInSdkClient.getInstance().onAppAttachBaseContext(application, base);
    }

    /** From Application.onCreate, after super; kwai_app_id must be known by then. */
    public static void onAppCreate(Application application) {
        AllInSdkClient.getInstance().onAppCreate(application);
    }

    public static void onAppConfigurationChanged(Configuration newConfig) {
        AllInSdkClient.getInstance().onAppConfigurationChanged(newConfig);
    }

    public static void onProxyTerminate() {
        AllInSdkClient.getInstance().onProxyTerminate();
    }

    /**
     * @param requestTypes the parts that must be ready: 1 user, 2 pay, 3 log
     */
    public static void init(boolean enableDebugLog, AllInInitListener listener, String appName, int[] requestTypes) {
        AllInSdkClient.getInstance().init(enableDebugLog, listener, appName, requestTypes);
    }

    public static String getChannel() {
        return AllInSdkClient.getChannel();
    }

    /** The SDK user id of the logged-in game user (the server's game_id), or empty. */
    public static String getGameId() {
        return UserPlugin.getInstance().getSdkUserId();
    }

    public static String getGameToken() {
        return UserPlugin.getInstance().getSdkToken();
    }

    /** The version of this SDK. */
    public static String getVersion() {
        return Constant.VERSION;
    }

    /** The version of the channel SDK plugin. */
    public static String getChannelSdkVersion() {
        return AllInSdkClient.getVersion();
    }

    public static boolean exitApp(AllInExitListener listener) {
        return AllInSdkClient.getInstance().exitApp(listener);
    }

    public static void pay(PayModel payModel, AllInPayListener listener) {
        AllInSdkClient.getInstance().pay(payModel, listener);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        AllInSdkClient.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        AllInSdkClient.getInstance().onNewIntent(activity, intent);
    }

    public static void onRestart(Activity activity) {
        AllInSdkClient.getInstance().onRestart(activity);
    }

    public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
        AllInSdkClient.getInstance().onConfigurationChanged(activity, newConfig);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        AllInSdkClient.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        // 关闭 PermissionUtil.requestPermissions 显示的权限说明
        PermissionRemindManager.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    /**
     * Runs one attempt of a retrying job on the calling thread; the job reschedules itself while
     * it cannot finish. A failing attempt is logged and does not reach the caller.
     */
    public static void retry(Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable t) {
            Flog.e("AllInSDKClient", "retry failed: " + t);
            Flog.logException(t);
        }
    }
}
