/*
 * A broadcast receiver that ignores every broadcast until listen() is called. After that, each
 * broadcast received while the network is connected and no EGID is on disk starts an EGID fetch on
 * the application context.
 */
package com.kuaishou.dfp.report.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.kuaishou.dfp.core.util.DfpUtils;
import com.kuaishou.dfp.engine.EgidManager;
import com.kuaishou.dfp.engine.RequestStats;

import java.util.concurrent.CountDownLatch;

/**
 * Once listening, a network coming back starts the EGID fetch again while none is kept.
 */
public class NetworkReceiver extends BroadcastReceiver {
    private boolean listening;

    public void listen() {
        listening = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listening && DfpUtils.isNetworkConnected(context)
                && TextUtils.isEmpty(EgidManager.readEgidFromDisk(context, null, false))) {
            // A fresh RequestStats and latch are made on each call; the latch is not awaited here.
            EgidManager.fetchEgid(context.getApplicationContext(), false, new RequestStats(), new CountDownLatch(1), 1, false);
        }
    }
}
