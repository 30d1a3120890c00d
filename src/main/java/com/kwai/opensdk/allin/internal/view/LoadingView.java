package com.kwai.opensdk.allin.internal.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

import com.kwai.opensdk.allin.internal.server.ThreadUtil;

/**
 * A spinner over the activity while a request runs. show and dismiss may be called from any
 * thread; the dialog work runs on the UI thread, and a dismiss before the spinner appeared keeps
 * it from appearing.
 */
public class LoadingView {

    private final Activity activity;
    private final boolean cancelable;
    private Dialog dialog;
    private boolean dismissed;

    private LoadingView(Activity activity, boolean cancelable) {
        this.activity = activity;
        this.cancelable = cancelable;
    }

    public static LoadingView show(Activity activity, boolean cancelable) {
        final LoadingView view = new LoadingView(activity, cancelable);
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                view.showNow();
            }
        });
        return view;
    }

    private void showNow() {
        if (dismissed || activity == null || activity.isFinishing()) {
            return;
        }
        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(new ProgressBar(activity));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void dismiss() {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                dismissed = true;
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
        });
    }
}
