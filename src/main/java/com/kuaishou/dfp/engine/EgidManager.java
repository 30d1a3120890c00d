package com.kuaishou.dfp.engine;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.kuaishou.dfp.KWEGIDDFP;
import com.kuaishou.dfp.core.data.DfpConfig;
import com.kuaishou.dfp.core.data.EgidStore;
import com.kuaishou.dfp.core.util.DfpLog;
import com.kuaishou.dfp.core.util.DfpUtils;
import com.kuaishou.dfp.core.util.task.Task;
import com.kuaishou.dfp.core.util.task.TaskExecutor;
import com.kuaishou.dfp.env.EnvStorage;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;

/**
 * Fetches the EGID from the DFP server, keeps it, retries while there is none, and reports the
 * SDK's steps and events.
 */
public class EgidManager {
    private static final String HOST = "https://dfp.game.example";
    private static final long RETRY_BASE = 10000L;
    private static final int MAX_RETRY = 6;
    private static ScheduledFuture<?> sRetry;

    public static void recordStep(Context context, int step) {
        reportEvent(context, "step", String.valueOf(step));
    }

    public static void reportEvent(Context context, String key, String value) {
        try {
            JSONObject event = new JSONObject();
            event.put("key", key);
            event.put("value", value);
            event.put("session", DfpConfig.getInstance().getSessionId());
            event.put("time", System.currentTimeMillis());
            DataUploader.getInstance().add(event);
        } catch (Throwable t) {
            DfpLog.logError(t);
        }
    }

    /**
     * Fetches again after a wait that doubles with each try; {@code cancel} drops the pending try.
     */
    public static synchronized void scheduleRetry(final Context context, int times, boolean cancel) {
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
                if (TextUtils.isEmpty(readEgidFromDisk(context, null, false)) && DfpUtils.isNetworkConnected(context)) {
                    fetchEgid(context, false, new RequestStats(), new CountDownLatch(1), 1, false);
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
     * Asks the server for the EGID on the SDK's worker. On success it is kept and delivered; on
     * failure the error is kept for the callback and a retry is scheduled. The latch is counted
     * down either way.
     */
    public static void fetchEgid(final Context context, final boolean appChanged, final RequestStats stats,
                                 final CountDownLatch latch, final int times, final boolean didChanged) {
        TaskExecutor.getInstance().submit(new Task() {
            @Override
            public void run() {
                try {
                    String appId = DfpConfig.getInstance().getAppId();
                    JSONObject body = new JSONObject();
                    body.put("app_id", appId);
                    body.put("session", DfpConfig.getInstance().getSessionId());
                    body.put("oaid", KWEGIDDFP.getOAID(context));
                    body.put("env", EnvStorage.read(context, "env"));
                    body.put("app_changed", appChanged);
                    body.put("prepare_cost", stats.prepareEndTime - stats.startTime);
                    body.put("times", times);
                    String reply = post("/rest/dfp/egid", body.toString());
                    if (reply == null) {
                        KWEGIDDFP.instance().setNeMessageInternal(KWEGIDDFP.ERROR_TYPE_REQUEST_FAIL_CODE, "request failed");
                        scheduleRetry(context, times, false);
                        return;
                    }
                    JSONObject json = new JSONObject(reply);
                    String egid = json.optString("egid");
                    if (json.optInt("result") != 1 || TextUtils.isEmpty(egid)) {
                        KWEGIDDFP.instance().setNeMessageInternal(KWEGIDDFP.ERROR_TYPE_REQUEST_FAIL_RES, reply);
                        return;
                    }
                    new DfpPreferences(context).saveSwitches(json.optBoolean("enabled", true),
                            json.optBoolean("assist", false), json.optBoolean("mtt", false));
                    EgidStore.getInstance(context).save(appId, egid);
                    KWEGIDDFP.instance().setIdInternal(egid);
                    KWEGIDDFP.instance().callDfpCallBack(egid);
                    if (didChanged) {
                        recordStep(context, 9);
                    }
                } catch (Throwable t) {
                    KWEGIDDFP.instance().setNeMessageInternal(KWEGIDDFP.ERROR_TYPE_ACCESS_EXPTION, DfpUtils.toStackString(t));
                } finally {
                    latch.countDown();
                }
            }
        });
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

    /**
     * Posts JSON to the DFP server (the "allin.server" setting, when set, takes scheme, host and
     * port). The reply body, or null on failure.
     */
    static String post(String path, String json) {
        HttpURLConnection connection = null;
        try {
            String server = System.getProperty("allin.server");
            String base = TextUtils.isEmpty(server) ? HOST : server.replaceAll("/+$", "");
            connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                buffer.write(buf, 0, n);
            }
            in.close();
            return buffer.toString("UTF-8");
        } catch (Throwable t) {
            DfpLog.logError(t);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
