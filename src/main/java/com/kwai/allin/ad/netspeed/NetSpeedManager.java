/*
 * Rate-limited network-state reporter: tryStartNetSpeedTest compares the time since its last run
 * under the instance lock, and only when a minute has passed does it store the new time and report
 * whether the app context has a network.
 */
package com.kwai.allin.ad.netspeed;

import android.content.Context;

import com.kwai.allin.ad.ADApi;
import com.kwai.allin.ad.base.Log;
import com.kwai.allin.ad.base.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * After a failed or timed-out load, reports the network state (at most once a minute).
 */
public class NetSpeedManager {

    private static final NetSpeedManager INSTANCE = new NetSpeedManager();
    private long mLastTest;

    public static NetSpeedManager getInstance() {
        return INSTANCE;
    }

    public synchronized void tryStartNetSpeedTest() {
        long now = System.currentTimeMillis();
        // Example: a call 59,999 ms after the last run returns here, while one at 60,000 ms goes
        // on and becomes the new last run.
        if (now - mLastTest < 60000) {
            return;
        }
        mLastTest = now;
        Context context = ADApi.getApi().getContext();
        Map<String, String> map = new HashMap<>();
        map.put("has_network", String.valueOf(NetworkUtil.hasNetwork(context)));
        Log.report("allin_sdk_ad_net_state", map);
    }
}
