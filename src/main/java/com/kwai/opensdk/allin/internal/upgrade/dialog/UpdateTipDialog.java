/*
 * Shows the update offer in the shared update-tip layout with the version's description, after
 * setData has given it the version and the upgrade listener. Confirm or dismiss() mark the close
 * as handled; any other dismissal reaches the dismiss handler unhandled and cancels the download.
 * Confirm does not close the dialog itself; closing is left to dismiss() or, when not forced, to
 * the user.
 */
package com.kwai.opensdk.allin.internal.upgrade.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwai.opensdk.allin.internal.upgrade.DefaultApkUpgradeListener;
import com.kwai.opensdk.allin.internal.upgrade.VersionInfo;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

/**
 * Offers the new version before it is downloaded. Confirm starts the download through the
 * listener; leaving the tip (close, back, outside tap) cancels it. A forced upgrade cannot be
 * left.
 */
public class UpdateTipDialog {
    private Activity activity;
    private Dialog dialog;
    private TextView confirmButton;
    private TextView tipTextView;
    private ImageView closeButton;

    private VersionInfo versionInfo;
    private DefaultApkUpgradeListener listener;

    /**
     * Set by confirm and by dismiss(), so those closes are not reported as a cancel.
     */
    private boolean handled;

    public UpdateTipDialog(Activity activity) {
        this.activity = activity;
    }

    public UpdateTipDialog setData(VersionInfo versionInfo, DefaultApkUpgradeListener defaultApkUpgradeListener) {
        this.versionInfo = versionInfo;
        this.listener = defaultApkUpgradeListener;
        return this;
    }

    public UpdateTipDialog show() {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        int alertDialogId = ResUtil.getLayout(activity, "allin_update_tip_alert_dialog");
        View contentView = layoutInflater.inflate(alertDialogId, null);
        confirmButton = contentView.findViewWithTag("bottom_tv");
        tipTextView = contentView.findViewWithTag("tip_tv");
        closeButton = contentView.findViewWithTag("close_btn");
        closeButton.setImageResource(ResUtil.getDrawable(activity, "allin_icon_close"));
        confirmButton.setText(ResUtil.getString(activity, "allin_update_now"));

        dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_Dialog);
        dialog.setContentView(contentView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        dialog.show();

        // Each tap calls startUpdate with the same version; the dialog stays open, so closing it
        // is up to dismiss().
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handled = true;
                if (listener != null) {
                    listener.startUpdate(versionInfo);
                }
            }
        });
        // With no version info the tip text stays as laid out and the cancel settings keep the
        // Dialog defaults.
        if (versionInfo != null) {
            tipTextView.setText(versionInfo.getDescription());
            // A forced upgrade removes every exit: no back, no outside tap, no close icon, and the
            // content tap listener is cleared.
            if (versionInfo.isForce()) {
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                closeButton.setVisibility(View.GONE);
                contentView.setOnClickListener(null);
            } else {
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                closeButton.setVisibility(View.VISIBLE);
                // When not forced, a tap on the content view itself closes the tip, which the
                // dismiss handler treats as a cancel.
                contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        }
        // The Dialog's listener keeps this object alive while it shows; the upgrade listener
        // holds it only weakly.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // A close by back, outside tap or content tap arrives here with handled still
                // false and cancels the download.
                if (!handled && listener != null) {
                    listener.cancelDownload();
                }
            }
        });
        return this;
    }

    /**
     * Marks the close as handled before dismissing, so the dismiss handler does not cancel;
     * nulling the dialog makes a second call do nothing, and a call before show only sets the
     * flag.
     */
    public void dismiss() {
        handled = true;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
