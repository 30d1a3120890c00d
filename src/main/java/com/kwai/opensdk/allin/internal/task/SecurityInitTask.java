/*
 * Initializes the security SDK once a device id is available, checking again every second until
 * DataUtil returns one. Main-process start runs retryRunnable, which moves to a worker thread and
 * hands initRunnable to AllInSDKClient.retry. initRunnable either schedules retryRunnable after
 * 1000 ms or calls KSecurity.Initialize in synchronous mode. The static logger forwards security
 * success and errors to KsSecurityManager. A network change requests the gid again while none is
 * stored.
 */
package com.kwai.opensdk.allin.internal.task;

import android.text.TextUtils;

import com.kuaishou.android.security.KSecurity;
import com.kuaishou.android.security.adapter.common.KSecurityContext;
import com.kuaishou.android.security.ku.KSException;
import com.kuaishou.android.security.ku.klog.KSecuritySdkILog;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.KsSecurityManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

/**
 * <p>
 * Description:安全SDK 初始化
 */
public class SecurityInitTask extends TaskDespatchManager.Task {
    /**
     * Static, so all instances share one logger. An exception thrown by Initialize goes through
     * the same onSeucrityError path as errors reported by the SDK.
     */
    private static KSecuritySdkILog securityLogger = new KSecuritySdkILog() {
        @Override
        public void report(String key, String value) {
            Flog.d("Sec", "S:" + key + " s1:" + value);
        }

        @Override
        public void onSeucrityError(KSException e) {
            KsSecurityManager.onSecurityError(e);

        }

        @Override
        public void onSecuriySuccess() {
            KsSecurityManager.onSecuritySuccess();
        }
    };

    @Override
    public void onAppStartMainProcess() {
        super.onAppStartMainProcess();
        retryRunnable.run();
    }

    @Override
    public void onNetworkConnectMainProcess() {
        super.onNetworkConnectMainProcess();
        if (TextUtils.isEmpty(DataUtil.getGlobalId())) {
            KsSecurityManager.registerAndRequestGid(new KsSecurityManager.OnSecurityCallBack() {
                @Override
                public void onSuccess(String data) {
                    Flog.v("Sec", "网络发送变化，尝试获取gid成功" + data);
                }

                @Override
                public void onError(int fail, String msg) {
                    Flog.v("Sec", "网络发送变化，尝试获取gid失败" + fail + " msg:" + msg);
                }
            });
        }
    }

    private Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            // With no device id yet, initialization is deferred through this loop: UI delay of
            // 1000 ms, then retryRunnable, then a worker thread, then retry, then initRunnable
            // again. It repeats until an id appears.
            if (TextUtils.isEmpty(DataUtil.getDeviceId())) {
                ThreadUtil.executeUIDelay(retryRunnable, 1000);
            } else {
                try {
                    KSecurity.Initialize(GlobalData.getContext(), "YOUR_KSECURITY_APP_KEY", "YOUR_KSECURITY_SECRET", DataUtil.getAppId(), DataUtil.getDeviceId(),
                            securityLogger, KSecurityContext.Mode.SYNC);
                } catch (KSException e) {
                    securityLogger.onSeucrityError(e);
                    e.printStackTrace();
                }
            }
        }
    };

    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    AllInSDKClient.retry(initRunnable);
                }
            });
        }
    };
}
