package com.kuaishou.dfp.report.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.kuaishou.dfp.core.util.DfpUtils;
import com.kuaishou.dfp.engine.EgidManager;

/**
 * Once listening, a network coming back starts the EGID fetch again.
 */
public class NetworkReceiver extends BroadcastReceiver {
    private boolean listening;

    public void listen() {
        listening = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listening && DfpUtils.isNetworkConnected(context)) {
            EgidManager.scheduleRetry(context.getApplicationContext(), 0, false);
        }
    }
}
