/*
 * Builds a JSON snapshot of the device brand, model, SDK level, release, screen, locale and
 * package name. It stores the snapshot in EnvStorage under "env" only when it differs from the one
 * already stored, and a changed snapshot is also queued with DataUploader. A lazily built
 * singleton holds the context, and startCollect chooses whether collection runs on the
 * TaskExecutor worker or on the calling thread. Any failure during collection is logged and
 * swallowed, so nothing is stored or queued for that run.
 */
package com.kuaishou.dfp.env.collect;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.kuaishou.dfp.core.util.DfpLog;
import com.kuaishou.dfp.core.util.task.Task;
import com.kuaishou.dfp.core.util.task.TaskExecutor;
import com.kuaishou.dfp.engine.DataUploader;
import com.kuaishou.dfp.env.EnvStorage;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Collects the device environment (build, screen, locale, app) into EnvStorage under "env"; a
 * changed environment is also queued as an event.
 */
public class EnvCollector {
    public static final String KEY_ENV = "env";
    private static volatile EnvCollector sInstance;
    private final Context mContext;

    private EnvCollector(Context context) {
        mContext = context;
    }

    /**
     * Double-checked locking on the volatile field: only the first caller's context is used,
     * preferring its application context, and contexts passed on later calls are ignored.
     */
    public static EnvCollector getInstance(Context context) {
        if (sInstance == null) {
            synchronized (EnvCollector.class) {
                if (sInstance == null) {
                    Context app = context.getApplicationContext();
                    sInstance = new EnvCollector(app != null ? app : context);
                }
            }
        }
        return sInstance;
    }

    /** Collects on the SDK's worker when async, else on the caller's thread. */
    public void startCollect(boolean async) {
        if (!async) {
            collect();
            return;
        }
        TaskExecutor.getInstance().submit(new Task() {
            @Override
            public void run() {
                collect();
            }
        });
    }

    private void collect() {
        try {
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            JSONObject env = new JSONObject();
            env.put("brand", Build.BRAND);
            env.put("model", Build.MODEL);
            env.put("sdk", Build.VERSION.SDK_INT);
            env.put("release", Build.VERSION.RELEASE);
            // Screen is written as width x height @ dpi, e.g. 1080x2340@440.
            env.put("screen", dm.widthPixels + "x" + dm.heightPixels + "@" + dm.densityDpi);
            env.put("locale", Locale.getDefault().toString());
            env.put("pkg", mContext.getPackageName());
            String snapshot = env.toString();
            // Comparing serialized strings means an unchanged environment writes and queues
            // nothing; on the first run no snapshot is stored yet, so this one is written and
            // queued.
            if (!snapshot.equals(EnvStorage.read(mContext, KEY_ENV))) {
                EnvStorage.write(mContext, KEY_ENV, snapshot);
                DataUploader.getInstance().add(mContext, KEY_ENV, snapshot);
            }
        } catch (Throwable t) {
            DfpLog.logError(t);
        }
    }
}
