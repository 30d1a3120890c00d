/*
 * Emits SDK lifecycle report events: allin_sdk_launch on main-process start, and allin_sdk_init
 * plus a custom APP_START log after init. After init and login it also attaches SDK versions and
 * the game id as crash-report user data, through a class looked up by name. These calls therefore
 * need no compile-time dependency.
 */
package com.kwai.opensdk.allin.internal.task;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.utils.ReflectUtil;

/**
 * <p>
 * Description: sdk 上报点
 */
public class SdkReportTask extends TaskDespatchManager.Task {

    @Override
    public void onAppStartMainProcess() {
        super.onAppStartMainProcess();
        SDKReport.report("allin_sdk_launch", null);
    }

    @Override
    public void onInitSuccess() {
        super.onInitSuccess();
        Flog.logCustom("APP_START", null);
        SDKReport.report("allin_sdk_init", null);
        // Any failure is swallowed, including the crash-report class being absent, so init
        // reporting is unaffected when that library is not bundled.
        try {
            Class buglyClass = Class.forName("com.tencent.bugly.crashreport.CrashReport");
            ReflectUtil.callMethod(buglyClass, null, "putUserData", new Object[]{GlobalData.getContext(), "allinSdkVersion",
                    AllInSDKClient.getVersion()});
            ReflectUtil.callMethod(buglyClass, null, "putUserData", new Object[]{GlobalData.getContext(), "channelSdkVersion",
                    AllInSDKClient.getChannelSdkVersion()});

        } catch (Exception e) {

        }
    }


    @Override
    public void onLoginSuccess() {
        Flog.onLogin();
        try {
            Class buglyClass = Class.forName("com.tencent.bugly.crashreport.CrashReport");
            ReflectUtil.callMethod(buglyClass, null, "putUserData", new Object[]{GlobalData.getContext(), "allinSdkGameId",
                    AllInSDKClient.getGameId()});
        } catch (Exception e) {

        }

    }
}
