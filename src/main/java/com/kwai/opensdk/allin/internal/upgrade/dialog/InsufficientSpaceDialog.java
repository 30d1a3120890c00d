/*
 * Builds and shows a one-button notice from the shared update-tip layout, with the new version's
 * size filled into the tip. Callers call setData and then show on the activity's UI thread; show
 * finds its views by tag, shows the dialog, then applies the version's force rule and wires the
 * button and the dismiss handler.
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
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

/**
 * Tells the user the new version does not fit in the free space. However it closes, the download
 * is cancelled; a forced upgrade closes only through the button.
 */
public class InsufficientSpaceDialog {
    private Activity activity;
    private Dialog dialog;
    private TextView confirmButton;
    private TextView tipTextView;
    private ImageView closeButton;

    private VersionInfo versionInfo;
    /**
     * May be null; then closing the dialog cancels nothing.
     */
    private DefaultApkUpgradeListener listener;

    public InsufficientSpaceDialog(Activity activity) {
        this.activity = activity;
    }

    public InsufficientSpaceDialog setData(VersionInfo versionInfo, DefaultApkUpgradeListener defaultApkUpgradeListener) {
        this.versionInfo = versionInfo;
        this.listener = defaultApkUpgradeListener;
        return this;
    }

    public InsufficientSpaceDialog show() {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        int alertDialogId = ResUtil.getLayout(activity, "allin_update_tip_alert_dialog");
        View contentView = layoutInflater.inflate(alertDialogId, null);
        // Views are found by tag, so the layout must carry the bottom_tv, tip_tv and close_btn
        // tags or the calls on them below throw a NullPointerException.
        confirmButton = contentView.findViewWithTag("bottom_tv");
        tipTextView = contentView.findViewWithTag("tip_tv");
        closeButton = contentView.findViewWithTag("close_btn");
        closeButton.setImageResource(ResUtil.getDrawable(activity, "allin_icon_close"));
        confirmButton.setText(ResUtil.getString(activity, "allin_i_know"));

        dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_Dialog);
        dialog.setContentView(contentView);
        // A transparent window background leaves only the layout's own background visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        dialog.show();

        if (versionInfo != null) {
            // The tip is a resource format string whose argument is the version's size as readable
            // text from getFileSizeStr.
            tipTextView.setText(activity.getResources().getString(
                    ResUtil.getString(activity, "allin_insufficient_space_tip"), DataUtil.getFileSizeStr(versionInfo.getSize())));
            // A forced upgrade blocks back and outside taps and hides the close icon, leaving the
            // button as the only exit; with no version info the defaults stay.
            boolean force = versionInfo.isForce();
            dialog.setCancelable(!force);
            dialog.setCanceledOnTouchOutside(!force);
            closeButton.setVisibility(force ? View.GONE : View.VISIBLE);
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Every dismissal, the button's included, cancels the download, so the upgrade
                // cannot go on past this dialog.
                if (listener != null) {
                    listener.cancelDownload();
                }
            }
        });
        return this;
    }
}
