/*
 * Both entry points build a task and hand it to run, which either queues it on the SDK's worker or
 * runs it on the caller's thread. initEnv only queues its change and leaves the flush to other
 * callers; initRisk flushes right after queuing.
 */
package com.kuaishou.dfp.env;

import android.content.Context;

import com.kuaishou.dfp.KWEGIDDFP;
import com.kuaishou.dfp.core.util.DfpLog;
import com.kuaishou.dfp.core.util.task.Task;
import com.kuaishou.dfp.core.util.task.TaskExecutor;
import com.kuaishou.dfp.engine.DataUploader;

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Prepares the parts that go with the EGID: initEnv records the device's id set (OAID, AAID,
 * VAID) in EnvStorage under "ids", queuing it when it changed; initRisk queues, once per app id
 * and process, the app's risk record (app id, EGID, ids) and sends what is queued.
 */
public class EnvInitializer {
    public static final String KEY_IDS = "ids";
    /**
     * App ids whose risk task was started in this process; guarded by its own lock and never
     * cleared.
     */
    private static final Set<String> sRiskStarted = new HashSet<String>();

    public static void initEnv(final Context context, boolean async) {
        run(async, new Task() {
            @Override
            public void run() {
                try {
                    String ids = ids(context).toString();
                    // Comparing the JSON text with the stored text keeps an unchanged id set from
                    // being queued again on every start.
                    if (!ids.equals(EnvStorage.read(context, KEY_IDS))) {
                        EnvStorage.write(context, KEY_IDS, ids);
                        DataUploader.getInstance().add(context, KEY_IDS, ids);
                    }
                } catch (Throwable t) {
                    DfpLog.logError(t);
                }
            }
        });
    }

    public static void initRisk(final Context context, final String appId, boolean async) {
        synchronized (sRiskStarted) {
            // The id is marked before the task runs, so a task that fails is not tried again in
            // this process; a null app id is kept as "null".
            if (!sRiskStarted.add(String.valueOf(appId))) {
                return;
            }
        }
        run(async, new Task() {
            @Override
            public void run() {
                try {
                    JSONObject risk = ids(context);
                    risk.put("appId", appId);
                    risk.put("egid", KWEGIDDFP.instance().getEGidLocal(context, appId, false));
                    DataUploader.getInstance().add(context, "risk", risk.toString());
                    // flush submits its write to the worker, so when this task itself runs there,
                    // the write follows after it finishes.
                    DataUploader.getInstance().flush();
                } catch (Throwable t) {
                    DfpLog.logError(t);
                }
            }
        });
    }

    private static JSONObject ids(Context context) throws Exception {
        JSONObject ids = new JSONObject();
        ids.put("oaid", KWEGIDDFP.getOAID(context));
        ids.put("aaid", KWEGIDDFP.getAAID(context));
        ids.put("vaid", KWEGIDDFP.getVAID(context));
        return ids;
    }

    private static void run(boolean async, Task task) {
        if (async) {
            TaskExecutor.getInstance().submit(task);
        } else {
            // Runs on the caller's thread, which blocks until the id lookups and queuing are done.
            task.run();
        }
    }
}
