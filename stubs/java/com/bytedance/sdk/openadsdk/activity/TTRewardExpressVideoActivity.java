package com.bytedance.sdk.openadsdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;

/** Stand-in for the bytedance (pangolin) ad SDK's reward video activity: counts a 15 s video down. */
public class TTRewardExpressVideoActivity extends Activity {

    private long mStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStart = SystemClock.uptimeMillis();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /** Seconds of the video left. */
    public int M() {
        return (int) Math.max(0, 15 - (SystemClock.uptimeMillis() - mStart) / 1000);
    }
}
