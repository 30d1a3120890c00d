package com.kuaishou.dfp.engine;

import android.content.Context;

import com.kuaishou.dfp.core.util.DfpLog;
import com.kuaishou.dfp.core.util.task.Task;
import com.kuaishou.dfp.core.util.task.TaskExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues the SDK's events and sends them in one request when flushed; events that could not be
 * sent stay queued.
 */
public class DataUploader {
    private static final DataUploader sInstance = new DataUploader();
    private final List<JSONObject> events = new ArrayList<JSONObject>();

    public static DataUploader getInstance() {
        return sInstance;
    }

    public synchronized void add(JSONObject event) {
        events.add(event);
    }

    /**
     * Queues one event of this session.
     */
    public void add(Context context, String key, String value) {
        EgidManager.reportEvent(context, key, value);
    }

    public void flush() {
        TaskExecutor.getInstance().submit(new Task() {
            @Override
            public void run() {
                List<JSONObject> batch;
                synchronized (DataUploader.this) {
                    if (events.isEmpty()) {
                        return;
                    }
                    batch = new ArrayList<JSONObject>(events);
                    events.clear();
                }
                String reply = EgidManager.post("/rest/dfp/report", new JSONArray(batch).toString());
                if (reply == null) {
                    DfpLog.logInfo("report failed");
                    synchronized (DataUploader.this) {
                        events.addAll(0, batch);
                    }
                }
            }
        });
    }
}
