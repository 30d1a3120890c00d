/*
 * Shows a debug-only test menu after rapid taps on a view. showTest installs a click listener that
 * counts taps in static fields. Once the count passes five within the reset window, a dialog
 * opens, and the chosen label is passed to LogImpl.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.kwai.opensdk.allin.internal.log.LogImpl;

public class TestUtil {

    private static int clickTime;

    private static boolean isShow;

    private static String[] mItem = new String[]{"Crash-native", "Crash-java"};

    /**
     * Posted three seconds after the first tap; it clears the count and allows the dialog to show
     * again.
     */
    private static Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            clickTime = 0;
            isShow = false;
        }
    };

    public static void showTest(View view, final Activity activity) {
        // Does nothing unless DEBUG logging is enabled for the All_ tag.
        if (!Log.isLoggable("All_", Log.DEBUG)) {
            return;
        }
        clickTime = 0;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (clickTime == 0) {
                    v.postDelayed(resetRunnable, 3 * 1000);
                }
                clickTime += 1;
                // The sixth tap inside the window opens the dialog; isShow blocks another dialog
                // until the reset runs.
                if (clickTime > 5) {
                    if (!isShow) {
                        show(activity);
                        isShow = true;
                    }
                }

            }
        });
    }

    private static void show(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("测试接口");
        builder.setItems(mItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                select(mItem[which]);
                dialog.dismiss();

            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private static void select(String select) {
        if ("Crash-native".equals(select)) {
            LogImpl.getInstance().testNative();
        } else if ("Crash-java".equals(select)) {
            LogImpl.getInstance().testJava();
        }
    }
}
