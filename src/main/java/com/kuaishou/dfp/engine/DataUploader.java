/*
 * add queues events under the instance lock, stamping each with DfpConfig's session id and the
 * time. flush only submits a task, so the write happens later on the worker. That task takes the
 * whole queue under the lock, writes it outside the lock, and on failure puts the batch back in
 * front of anything queued meanwhile.
 */
package com.kuaishou.dfp.engine;

import android.content.Context;

import com.kuaishou.dfp.core.data.DfpConfig;
import com.kuaishou.dfp.core.util.DfpLog;
import com.kuaishou.dfp.core.util.task.Task;
import com.kuaishou.dfp.core.util.task.TaskExecutor;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Queues the SDK's events and hands them on when flushed. No collection endpoint is known, so
 * flush appends them, one JSON line each, to a journal in the app's files dir (started over once
 * it passes 256 KB); events that could not be written stay queued.
 */
public class DataUploader {
    private static final DataUploader sInstance = new DataUploader();
    private static final String JOURNAL = "dfp_events";
    private static final long MAX_JOURNAL = 256 * 1024;
    private final List<JSONObject> events = new ArrayList<JSONObject>();
    /**
     * Set from the first add that brings a context and kept after that; until then flush writes
     * nothing and events stay queued.
     */
    private Context context;

    public static DataUploader getInstance() {
        return sInstance;
    }

    /**
     * Queues one event of this session.
     */
    public synchronized void add(Context context, String key, String value) {
        if (this.context == null && context != null) {
            this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        }
        try {
            JSONObject event = new JSONObject();
            event.put("key", key);
            event.put("value", value);
            event.put("session", DfpConfig.getInstance().getSessionId());
            event.put("time", System.currentTimeMillis());
            events.add(event);
        } catch (Throwable t) {
            DfpLog.logError(t);
        }
    }

    public void flush() {
        TaskExecutor.getInstance().submit(new Task() {
            @Override
            public void run() {
                List<JSONObject> batch;
                Context ctx;
                synchronized (DataUploader.this) {
                    if (events.isEmpty() || context == null) {
                        return;
                    }
                    // Copied and cleared in one locked step, so events added while the file is
                    // written go to the emptied queue and are not lost or written twice.
                    batch = new ArrayList<JSONObject>(events);
                    events.clear();
                    ctx = context;
                }
                FileOutputStream out = null;
                try {
                    File file = new File(ctx.getFilesDir(), JOURNAL);
                    // Appends while the file is under 262,144 bytes. At 300 KB, for example,
                    // append is false and the file is truncated to hold only this batch. A missing
                    // file has length 0, so it is created in append mode.
                    out = new FileOutputStream(file, file.length() < MAX_JOURNAL);
                    StringBuilder lines = new StringBuilder();
                    for (JSONObject event : batch) {
                        lines.append(event.toString()).append('\n');
                    }
                    out.write(lines.toString().getBytes("UTF-8"));
                } catch (Throwable t) {
                    DfpLog.logInfo("report failed");
                    synchronized (DataUploader.this) {
                        // Index 0 keeps the failed batch ahead of newer events, so the next write
                        // keeps the order in which add was called.
                        events.addAll(0, batch);
                    }
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        });
    }
}
