/*
 * Shows an indeterminate spinner in a dialog with a transparent background, and closes it, from
 * any calling thread. show returns the handle at once and opens the dialog on the main thread,
 * either directly or through a post. dismiss always posts. The dismissed flag is read and set
 * under the instance lock, so an open that runs after a dismiss does nothing.
 */
package com.kwai.opensdk.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

/**
 * A spinner over the activity. show and dismiss may be called from any thread: the dialog itself
 * is made and closed on the main thread.
 */
public class LoadingDialog {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final boolean cancelable;
    private Dialog dialog;
    /**
     * Set only on the main thread by dismiss's runnable and never cleared, so a handle cannot be
     * reopened.
     */
    private boolean dismissed;

    private LoadingDialog(Activity activity, boolean cancelable) {
        this.activity = activity;
        this.cancelable = cancelable;
    }

    public static LoadingDialog show(Activity activity, boolean cancelable) {
        final LoadingDialog loading = new LoadingDialog(activity, cancelable);
        // With no activity the handle comes back without a dialog, and a later dismiss on it finds
        // nothing to close.
        if (activity == null) {
            return loading;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loading.open();
        } else {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    loading.open();
                }
            });
        }
        return loading;
    }

    private synchronized void open() {
        // A finishing activity cannot host a new window, so no dialog is created.
        if (dismissed || activity.isFinishing()) {
            return;
        }
        dialog = new Dialog(activity);
        dialog.setCancelable(cancelable);
        dialog.setContentView(new ProgressBar(activity));
        if (dialog.getWindow() != null) {
            // Clearing the frame's background leaves only the progress bar visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }

    public void dismiss() {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LoadingDialog.this) {
                    dismissed = true;
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Dropping the reference also covers a dialog the user has already cancelled,
                    // which is no longer showing.
                    dialog = null;
                }
            }
        });
    }
}
