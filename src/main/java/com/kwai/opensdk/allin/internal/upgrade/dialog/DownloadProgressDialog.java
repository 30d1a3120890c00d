/*
 * Shows the download progress dialog and moves it between the downloading, waiting and failed
 * states. show builds the dialog from layout and drawable resources looked up by name, and it
 * finds the views by tag; it must run before the update methods, which use the views it stores.
 * setProgress, refreshProgressText and showDownloadFailed post their view changes to a main-looper
 * Handler, so they can be called from a non-UI thread. The continue button calls startUpdate
 * again, and a dismissal that did not come through dismiss() is reported as cancelDownload.
 */
package com.kwai.opensdk.allin.internal.upgrade.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kwai.opensdk.allin.internal.upgrade.DefaultApkUpgradeListener;
import com.kwai.opensdk.allin.internal.upgrade.VersionInfo;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

public class DownloadProgressDialog {
    Dialog dialog;
    VersionInfo versionInfo;
    ProgressBar progressBar;
    TextView progressTextView;
    TextView continueButton;
    ImageView closeButton;
    View splitLine;
    View placeHolderView;
    View rootView;
    Activity activity;

    /**
     * Because this Handler is bound to the main looper, every posted view change runs on the UI
     * thread whatever the caller's thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This holds the latest percentage. It is written by setProgress and read by the runnables
     * when they run, so each posted update shows the newest value rather than the value at posting
     * time.
     */
    int progress;
    boolean dismissedByCode;

    public void show(VersionInfo versionInfo, final Activity activity, final DefaultApkUpgradeListener apkUpgradeListener) {
        this.activity = activity;
        this.versionInfo = versionInfo;
        final LayoutInflater layoutInflater = activity.getLayoutInflater();
        // Layouts and views are found by name and tag. A tag missing from the layout gives null
        // from findViewWithTag and fails on the next call to that view.
        int downloadingDialogId = ResUtil.getLayout(activity, "allin_downloading_dialog");
        rootView = layoutInflater.inflate(downloadingDialogId,
                null);
        dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_Dialog);
        dialog.setContentView(rootView);

        progressTextView = rootView.findViewWithTag("progress_tv");
        progressBar = rootView.findViewWithTag("progress_bar");
        int resIdOfDrawable = ResUtil.getDrawable(activity, "allin_progressbar");
        progressBar.setProgressDrawable(activity.getResources().getDrawable(resIdOfDrawable));
        continueButton = rootView.findViewWithTag("bottom_tv");
        continueButton.setText(ResUtil.getString(activity, "allin_continue_download"));
        placeHolderView = rootView.findViewWithTag("place_holder_view");
        splitLine = rootView.findViewWithTag("split_line");
        closeButton = rootView.findViewWithTag("close_btn");
        int resIdOfCloseButton = ResUtil.getDrawable(activity, "allin_icon_close");
        closeButton.setImageResource(resIdOfCloseButton);
        int resIdOfDownloadingProcess = ResUtil.getString(activity, "allin_downloading_process");
        // The progress string takes a single format argument; it starts at "0%".
        String downloadProcess = activity.getResources().getString(resIdOfDownloadingProcess, "0%");
        progressTextView.setText(downloadProcess);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        dialog.show();
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (apkUpgradeListener != null) {
                    apkUpgradeListener.startUpdate(versionInfo);
                }
            }
        });
        // A dismiss that did not come through dismiss() leaves dismissedByCode false. It is treated
        // as the user abandoning the download and reported as cancelDownload. Queued view updates
        // are dropped along with the activity, so the dialog no longer holds it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!dismissedByCode) {
                    if (apkUpgradeListener != null) {
                        apkUpgradeListener.cancelDownload();
                    }
                }
                handler.removeCallbacksAndMessages(null);
                DownloadProgressDialog.this.activity = null;
            }
        });
        // With version data, back and outside taps cannot close the dialog. For optional upgrades,
        // only showDownloadFailed turns this back on.
        if (versionInfo != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }
    }

    /**
     * Puts the dialog into the downloading state: it hides the retry controls and the close
     * button, removes the tap-to-dismiss from the failed state, then sets the bar and the text.
     * For example, progress 42 sets the bar to 42 and formats the text with "42%".
     */
    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            continueButton.setVisibility(View.GONE);
            splitLine.setVisibility(View.GONE);
            placeHolderView.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.GONE);
            rootView.setOnClickListener(null);
            progressBar.setProgress(progress);
            int resIdOfDownloadingProcess = ResUtil.getString(activity, "allin_downloading_process");
            String downloadProcess = activity.getResources().getString(resIdOfDownloadingProcess, progress + "%");
            progressTextView.setText(downloadProcess);
        }
    };

    /**
     * Changes only the text and leaves the layout alone; it is used for the waiting state.
     */
    private Runnable progressTextRunnable = new Runnable() {
        @Override
        public void run() {
            int resIdOfDownloadingProcess = ResUtil.getString(activity, "allin_downloading_process");
            String downloadProcess = activity.getResources().getString(resIdOfDownloadingProcess, progress + "%");
            progressTextView.setText(downloadProcess);
        }
    };

    /**
     * For a forced upgrade the dialog stays uncloseable and only the continue button is offered.
     * For an optional one, back, an outside tap or a tap on the content closes it, and such a
     * close is reported as cancelDownload.
     */
    public void showDownloadFailed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (versionInfo != null && versionInfo.isForce()) {
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    rootView.setOnClickListener(null);
                } else {
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setCancelable(true);
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
                if (versionInfo != null && !versionInfo.isForce()) {
                    closeButton.setVisibility(View.VISIBLE);
                }
                continueButton.setVisibility(View.VISIBLE);
                splitLine.setVisibility(View.VISIBLE);
                placeHolderView.setVisibility(View.GONE);
                progressTextView.setText(ResUtil.getString(activity, "allin_download_fail"));
            }
        });
    }

    public void refreshProgressText() {
        handler.post(progressTextRunnable);
    }

    /**
     * The value is stored before posting so that the runnable reads it. A pending text-only
     * refresh is removed because the full update writes the same text.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        handler.removeCallbacks(progressTextRunnable);
        handler.post(updateProgressRunnable);
    }

    /**
     * dismissedByCode is set first so the dismiss listener skips cancelDownload on this
     * programmatic close. Nulling dialog makes repeated calls harmless.
     */
    public void dismiss() {
        dismissedByCode = true;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
