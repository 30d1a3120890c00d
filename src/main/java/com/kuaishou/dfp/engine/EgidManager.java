package com.kuaishou.dfp.engine;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.kuaishou.dfp.KWEGIDDFP;
import com.kuaishou.dfp.core.data.AppChangeChecker;
import com.kuaishou.dfp.core.data.DfpConfig;
import com.kuaishou.dfp.core.data.EgidStore;
import com.kuaishou.dfp.core.util.DfpLog;
import com.kuaishou.dfp.core.util.DfpUtils;
import com.kuaishou.dfp.core.util.task.Task;
import com.kuaishou.dfp.core.util.task.TaskExecutor;
import com.kuaishou.dfp.env.EnvStorage;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;

/**
 * Gets the EGID, keeps it, retries while there is none, and records the SDK's steps and events.
 * No EGID service is known, so the fetch derives the device's EGID here: a SHA-256 over the
 * device's build identity and ANDROID_ID, the same for every app on the device that asks.
 */
public class EgidManager {
    private static final long RETRY_BASE = 10000L;
    private static final int MAX_RETRY = 6;
    private static ScheduledFuture<?> sRetry;

    public static void recordStep(Context context, int step) {
        reportEvent(context, "step", String.valueOf(step));
    }

    public static void reportEvent(Context context, String key, String value) {
        DataUploader.getInstance().add(context, key, value);
    }

    /**
     * Fetches again after a wait that doubles with each try (up to 6 tries) unless an EGID is kept
     * by then; with no network the try is put off to the next wait. {@code cancel} drops the
     * pending try.
     */
    public static synchronized void scheduleRetry(final Context context, final int times, boolean cancel) {
        if (sRetry != null) {
            sRetry.cancel(false);
            sRetry = null;
        }
        if (cancel || context == null || times > MAX_RETRY) {
            return;
        }
        sRetry = TaskExecutor.getInstance().schedule(new Task() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(readEgidFromDisk(context, null, false))) {
                    return;
                }
                if (DfpUtils.isNetworkConnected(context)) {
                    fetchEgid(context, false, new RequestStats(), new CountDownLatch(1), times + 1, false);
                } else {
                    scheduleRetry(context, times + 1, false);
                }
            }
        }, RETRY_BASE << times);
    }

    public static boolean checkPlan(DfpPreferences preferences, String plan, boolean defValue) {
        return preferences.getPlan(plan, defValue);
    }

    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= 29;
    }

    /**
     * Gets the EGID on the SDK's worker, keeps it for the app id and delivers it; a changed app is
     * then marked as seen. On failure the error is kept for the callback and a retry is scheduled.
     * The latch is counted down either way.
     */
    public static void fetchEgid(final Context context, final boolean appChanged, final RequestStats stats,
                                 final CountDownLatch latch, final int times, final boolean didChanged) {
        TaskExecutor.getInstance().submit(new Task() {
            @Override
            public void run() {
                try {
                    String egid = deriveEgid(context);
                    EgidStore.getInstance(context).save(DfpConfig.getInstance().getAppId(), egid);
                    if (appChanged) {
                        new AppChangeChecker(context).setChanged(false);
                    }
                    JSONObject fetch = new JSONObject();
                    fetch.put("times", times);
                    fetch.put("check", KWEGIDDFP.RETRY_CHECK);
                    fetch.put("app_changed", appChanged);
                    fetch.put("prepare_cost", stats.prepareEndTime - stats.startTime);
                    fetch.put("fetch_cost", stats.fetchCost);
                    reportEvent(context, "fetch", fetch.toString());
                    KWEGIDDFP.instance().setIdInternal(egid);
                    KWEGIDDFP.instance().callDfpCallBack(egid);
                    if (didChanged) {
                        recordStep(context, 9);
                    }
                } catch (Throwable t) {
                    DfpLog.logError(t);
                    KWEGIDDFP.instance().setNeMessageInternal(KWEGIDDFP.ERROR_TYPE_ACCESS_EXPTION, DfpUtils.toStackString(t));
                    scheduleRetry(context, times, false);
                } finally {
                    latch.countDown();
                }
            }
        });
    }

    private static String deriveEgid(Context context) throws Exception {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String source = Build.BRAND + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.DEVICE + "|"
                + Build.BOARD + "|" + Build.HARDWARE + "|" + Build.FINGERPRINT + "|" + (androidId == null ? "" : androidId);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes("UTF-8"));
        StringBuilder egid = new StringBuilder("DFP");
        for (byte b : digest) {
            egid.append(String.format("%02x", b & 0xff));
        }
        return egid.toString();
    }

    /**
     * The kept EGID of the app (null: the current app id), from preferences and, with disk, from
     * the file; "" when there is none.
     */
    public static String readEgidFromDisk(Context context, String appId, boolean disk) {
        if (context == null) {
            return "";
        }
        EgidStore store = EgidStore.getInstance(context);
        String id = appId == null ? DfpConfig.getInstance().getAppId() : appId;
        if (TextUtils.equals(id, DfpConfig.getInstance().getAppId()) && !TextUtils.isEmpty(store.getEgid())) {
            return store.getEgid();
        }
        String egid = store.parseEgidMap(EnvStorage.read(context, "k_w_o_d_com_kw")).get(String.valueOf(id));
        if (TextUtils.isEmpty(egid) && disk) {
            egid = store.parseEgidMap(store.getEgidFromFile()).get(String.valueOf(id));
        }
        return egid == null ? "" : egid;
    }
}
