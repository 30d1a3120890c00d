/*
 * Two queues of waiting callbacks, one for the global id and one for the OAID, are guarded by the
 * class lock and emptied by deliver, which gives each queued callback the outcome outside the
 * lock. Global id requests only queue until onSecuritySuccess sets securityReady and starts the
 * device id SDK. From then on, each request and the success itself submit FETCH_GID to that SDK's
 * executor. OAID requests start a ROM query as soon as a context exists, and fetchingOa keeps that
 * to one query at a time while later callers join the queue. Values that are found are saved
 * through DataUtil.saveSPValue before they are delivered.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.content.Context;
import android.text.TextUtils;

import com.kuaishou.android.security.ku.KSException;
import com.kuaishou.dfp.KWEGIDDFP;
import com.kuaishou.dfp.core.util.task.Task;
import com.kuaishou.dfp.core.util.task.TaskExecutor;
import com.kuaishou.romid.inlet.IdCallBack;
import com.kuaishou.romid.inlet.OaHelper;
import com.kuaishou.romid.providers.KIdSupplier;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's global id (egid) and OAID for the tasks that report them. A value already stored
 * is given at once; otherwise the callback waits until it is fetched: the OAID from the ROM's id
 * service, the global id once the security SDK has initialised. Callers may register before the
 * SDK has a context; the fetch then starts with the security SDK.
 */
public class KsSecurityManager {

    /**
     * A queued callback is called once, when the next delivery for its queue happens: onSuccess
     * with a non-empty value, or onError with one of the negative codes below. It may run on the
     * caller's thread, the executor's thread or the ROM callback's thread.
     */
    public interface OnSecurityCallBack {
        void onSuccess(String data);

        void onError(int code, String msg);
    }

    private static final int ERROR_NO_GID = -1;
    private static final int ERROR_NO_OAID = -2;
    private static final int ERROR_SECURITY = -3;

    private static final List<OnSecurityCallBack> gidCallbacks = new ArrayList<>();
    private static final List<OnSecurityCallBack> oaCallbacks = new ArrayList<>();
    private static boolean securityReady;
    private static boolean fetchingOa;
    /** 设备 ID SDK 的任务在它的工作线程上依次执行：排在其后读 gid，读到的是它已取得的 EGID */
    private static final Task FETCH_GID = new Task() {
        @Override
        public void run() {
            fetchGid();
        }
    };

    /**
     * Adding the callback and reading securityReady under one lock means no callback is missed. If
     * it queued first, the FETCH_GID that onSecuritySuccess submits will find it; otherwise it
     * sees the flag and submits its own fetch.
     */
    public static void registerAndRequestGid(OnSecurityCallBack callBack) {
        String gid = DataUtil.getGlobalId();
        if (!TextUtils.isEmpty(gid)) {
            callBack.onSuccess(gid);
            return;
        }
        boolean ready;
        synchronized (KsSecurityManager.class) {
            gidCallbacks.add(callBack);
            ready = securityReady;
        }
        if (ready) {
            TaskExecutor.getInstance().submit(FETCH_GID);
        }
    }

    public static void registerAndRequestOa(OnSecurityCallBack callBack) {
        String oaid = DataUtil.getOaId();
        if (!TextUtils.isEmpty(oaid)) {
            callBack.onSuccess(oaid);
            return;
        }
        synchronized (KsSecurityManager.class) {
            oaCallbacks.add(callBack);
        }
        fetchOa();
    }

    public static void onSecuritySuccess() {
        synchronized (KsSecurityManager.class) {
            securityReady = true;
        }
        // 安全 SDK 就绪后启动设备 ID SDK，密钥即 SecurityInitTask 交给安全 SDK 的那个
        KWEGIDDFP.instance().init(GlobalData.getContext(), DataUtil.getAppId(), "YOUR_KSECURITY_SECRET");
        TaskExecutor.getInstance().submit(FETCH_GID);
        fetchOa();
    }

    /**
     * Only the gid queue is failed. securityReady stays false, so later gid callbacks queue again
     * and wait for a success.
     */
    public static void onSecurityError(KSException e) {
        Flog.e("KsSecurityManager", "security init failed: " + (e == null ? "" : e.getMessage()));
        deliver(gidCallbacks, null, ERROR_SECURITY, e == null ? "security init failed" : String.valueOf(e.getMessage()));
    }

    private static void fetchGid() {
        Context context = GlobalData.getContext();
        // With no context, nothing is delivered and the queued callbacks wait for the next fetch.
        if (context == null) {
            return;
        }
        String gid = KWEGIDDFP.instance().getEGidLocal(context, DataUtil.getAppId(), true);
        if (!TextUtils.isEmpty(gid)) {
            DataUtil.saveSPValue(Constant.KEY_LOCAL_GLOBAL_ID, gid);
            deliver(gidCallbacks, gid, 0, null);
        } else {
            deliver(gidCallbacks, null, ERROR_NO_GID, "no global id on this device");
        }
    }

    private static void fetchOa() {
        Context context = GlobalData.getContext();
        synchronized (KsSecurityManager.class) {
            // The check and the set happen under one lock, so only one caller starts the query;
            // when no callbacks are waiting, no query is started.
            if (context == null || fetchingOa || oaCallbacks.isEmpty()) {
                return;
            }
            fetchingOa = true;
        }
        try {
            OaHelper.getSingletonInstance().initSdk(context, false, new IdCallBack() {
                @Override
                public void OnSupport(boolean isSupport, KIdSupplier supplier) {
                    // The OAID is read only when support is reported, but the supplier is released
                    // whenever one came, even when the OAID is unsupported.
                    String oaid = isSupport && supplier != null ? supplier.getOAID() : null;
                    if (supplier != null) {
                        supplier.releaseService();
                    }
                    // The flag is cleared before delivery, so a callback that registers again from
                    // inside onSuccess or onError can start a new query.
                    synchronized (KsSecurityManager.class) {
                        fetchingOa = false;
                    }
                    if (!TextUtils.isEmpty(oaid)) {
                        DataUtil.saveSPValue(Constant.KEY_LOCAL_OAID, oaid);
                        deliver(oaCallbacks, oaid, 0, null);
                    } else {
                        deliver(oaCallbacks, null, ERROR_NO_OAID, "oaid not supported");
                    }
                }
            });
        } catch (Throwable t) {
            synchronized (KsSecurityManager.class) {
                fetchingOa = false;
            }
            deliver(oaCallbacks, null, ERROR_NO_OAID, String.valueOf(t.getMessage()));
        }
    }

    /**
     * Each waiting callback hears the outcome once and is then dropped.
     */
    private static void deliver(List<OnSecurityCallBack> callbacks, String data, int code, String msg) {
        List<OnSecurityCallBack> waiting;
        synchronized (KsSecurityManager.class) {
            // The list is copied and cleared under the lock but called outside it. A callback may
            // therefore register again without deadlock, and it then waits for the next delivery.
            waiting = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        for (OnSecurityCallBack callBack : waiting) {
            if (data != null) {
                callBack.onSuccess(data);
            } else {
                callBack.onError(code, msg);
            }
        }
    }
}
