/*
 * A synchronized singleton that, when started while enabled, sends the stored "env" snapshot as an
 * event through EgidManager and then flushes DataUploader's queue. start does its work once, until
 * stop clears the running flag; setEnabled(false) only blocks later starts and leaves a running
 * state untouched.
 */
package com.kuaishou.dfp.report;

import android.content.Context;

import com.kuaishou.dfp.engine.DataUploader;
import com.kuaishou.dfp.engine.EgidManager;
import com.kuaishou.dfp.env.EnvStorage;

/**
 * Sends the collected environment as a report while it is started and enabled.
 */
public class ReportManager {
    private static ReportManager sInstance;
    private final Context context;
    private boolean enabled = true;
    private boolean running;

    private ReportManager(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public static synchronized ReportManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ReportManager(context);
        }
        return sInstance;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void start() {
        if (!enabled || running) {
            return;
        }
        running = true;
        // Sends whatever EnvCollector last stored; before any collection this is what
        // EnvStorage.read returns for a missing key.
        EgidManager.reportEvent(context, "env", EnvStorage.read(context, "env"));
        DataUploader.getInstance().flush();
    }

    public synchronized void stop() {
        running = false;
    }
}
