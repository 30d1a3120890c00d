package com.kuaishou.dfp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.kuaishou.dfp.core.util.DfpUtils;
import com.kuaishou.dfp.core.util.task.Task;
import com.kuaishou.dfp.core.util.task.TaskExecutor;
import com.kuaishou.dfp.engine.DataUploader;
import com.kuaishou.dfp.engine.DfpPreferences;
import com.kuaishou.dfp.env.collect.EnvCollector;

/**
 * Started at most once a day (action com.dfp.mttassist) to collect the environment again and send
 * what is queued. Without a network the work is marked as left over, so the next start runs it
 * even when no fetch was made; then the service stops itself.
 */
public class DfpAssistService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        TaskExecutor.getInstance().submit(new Task() {
            @Override
            public void run() {
                try {
                    EnvCollector.getInstance(DfpAssistService.this).startCollect(false);
                    boolean online = DfpUtils.isNetworkConnected(DfpAssistService.this);
                    if (online) {
                        DataUploader.getInstance().flush();
                    }
                    new DfpPreferences(DfpAssistService.this).setMttAssist(!online);
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
