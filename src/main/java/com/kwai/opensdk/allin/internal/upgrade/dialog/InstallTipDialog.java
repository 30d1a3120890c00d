/*
 * Asks the user to install the downloaded APK. The call order is: construct with an activity, call
 * setData, then call show. Confirm marks the dialog as clicked and calls showInstallDialog; a
 * dismissal without that click is reported as cancelInstall. A forced upgrade hides the close
 * button and blocks back and outside-tap dismissal.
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

public class InstallTipDialog {
    private Activity activity;
    private Dialog dialog;
    private TextView confirmButton;
    private TextView tipTextView;
    private ImageView closeButton;

    private VersionInfo versionInfo;
    private DefaultApkUpgradeListener listener;

    /**
     * Once this is set it stays true for the dialog's life, so a later dismissal is not reported
     * as a cancel.
     */
    private boolean clickedInstall;

    public InstallTipDialog(Activity activity) {
        this.activity = activity;
    }


    public InstallTipDialog setData(VersionInfo versionInfo, DefaultApkUpgradeListener defaultApkUpgradeListener) {
        this.versionInfo = versionInfo;
        this.listener = defaultApkUpgradeListener;
        return this;
    }

    /**
     * Uses the same alert layout as PermissionTipDialog, with tags bottom_tv, tip_tv and
     * close_btn, and sets the install texts on it.
     */
    public InstallTipDialog show() {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        int alertDialogId = ResUtil.getLayout(activity, "allin_update_tip_alert_dialog");
        View contentView = layoutInflater.inflate(alertDialogId, null);
        confirmButton = contentView.findViewWithTag("bottom_tv");
        tipTextView = contentView.findViewWithTag("tip_tv");
        closeButton = contentView.findViewWithTag("close_btn");
        int resIdOfCloseIcon = ResUtil.getDrawable(activity, "allin_icon_close");
        closeButton.setImageResource(resIdOfCloseIcon);

        int tipOfInstall = ResUtil.getString(activity, "allin_goto_install");
        confirmButton.setText(tipOfInstall);

        dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_Dialog);
        dialog.setContentView(contentView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        dialog.show();

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is not dismissed here. showInstallDialog finds it through
                // installDialogRef, builds no duplicate, and only starts the install.
                clickedInstall = true;
                if (listener != null) {
                    listener.showInstallDialog(versionInfo);
                }
            }
        });
        // Without version data, the tip text and the cancel behaviour keep the layout and Dialog
        // defaults.
        if (versionInfo != null) {
            int tipOfInstallMessage = ResUtil.getString(activity, "allin_install_tip_message");
            tipTextView.setText(tipOfInstallMessage);
            if (versionInfo.isForce()) {
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                closeButton.setVisibility(View.GONE);
                contentView.setOnClickListener(null);
            } else {
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                closeButton.setVisibility(View.VISIBLE);
                // For optional upgrades, tapping the content area closes the dialog. Since
                // clickedInstall is false, that close is reported as cancelInstall.
                contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        }

        // This catches every way the dialog can close (back, outside tap, content tap) without a
        // click on the install button.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!clickedInstall) {
                    // 取消安装事件的回调
                    if (listener != null) {
                        listener.cancelInstall();
                    }
                }
            }
        });
        return this;
    }
}
