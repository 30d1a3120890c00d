/*
 * Shows short toasts from any thread by posting them to the main looper, and can drop a quick
 * repeat of the same text. showToastInterval keeps the last shown text and its time in static
 * fields, guarded by the class lock, then hands off to showToast.
 */
package com.kwai.opensdk.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Toasts from any thread.
 */
public class ToastManager {
    private static final long INTERVAL = 2000;
    private static String lastText;
    private static long lastTime;

    public static void showToast(final Context context, final String text) {
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The application context is used, so the toast does not hold on to the caller's
                // activity.
                Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Drops the same text shown again within two seconds.
     */
    public static synchronized void showToastInterval(Context context, String text) {
        long now = System.currentTimeMillis();
        // Example: the same text at 0 ms and again at 1500 ms drops the second call, and at 2000
        // ms it shows again because 2000 < 2000 is false. A dropped call does not update lastTime,
        // so the window counts from the last text actually shown.
        if (text != null && text.equals(lastText) && now - lastTime < INTERVAL) {
            return;
        }
        lastText = text;
        lastTime = now;
        showToast(context, text);
    }
}
