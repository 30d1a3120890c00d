/*
 * Tells the user that storage permission is needed for an upgrade and reacts to the permission
 * result. It registers as an activity lifecycle listener in its constructor so that
 * onRequestPermissionsResult reaches it. A granted WRITE_EXTERNAL_STORAGE unregisters it, runs the
 * pending action and dismisses the dialog; a denial shows the dialog again. On confirm, a forced
 * upgrade opens the app's system settings page and an optional one cancels the download. Closing
 * the dialog unregisters it and drops the pending action. setData must come before show, which
 * reads versionInfo.
 */
package com.kwai.opensdk.allin.internal.upgrade.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListenerImpl;
import com.kwai.opensdk.allin.internal.upgrade.DefaultApkUpgradeListener;
import com.kwai.opensdk.allin.internal.upgrade.VersionInfo;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

public class PermissionTipDialog extends ActivityLifeCycleListenerImpl {
    private Dialog dialog;
    private Activity activity;

    private TextView confirmButton;
    private VersionInfo versionInfo;
    private ImageView closeButton;
    private TextView tipTextView;
    private DefaultApkUpgradeListener callback;
    private Runnable pendingAction;

    /**
     * Registration happens before show. It lasts until the permission is granted or the dialog is
     * dismissed.
     */
    public PermissionTipDialog(Activity activity) {
        GlobalData.addActivityLifeCycleListener(this);
        this.activity = activity;
    }


    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Android keeps permissions and grantResults index-aligned. Only the write-storage entry
        // is acted on, and other permissions are ignored.
        if (permissions != null && permissions.length > 0) {
            for (int i = 0; i < permissions.length; i++) {
                if ("android.permission.WRITE_EXTERNAL_STORAGE".equals(permissions[i])) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        GlobalData.removeActivityLifeCycleListener(this);
                        if (pendingAction != null) {
                            pendingAction.run();
                        }
                        // Dismissing also fires the dismiss listener, which unregisters again and
                        // clears pendingAction.
                        dismiss();
                    } else {
                        // A denial calls show() again, which builds a new Dialog and puts it in
                        // the dialog field.
                        show();
                    }

                }
            }
        }
        // This is cleared after every result, so a grant that arrives after a denial finds no
        // action to run.
        pendingAction = null;
    }

    public PermissionTipDialog show() {
        final LayoutInflater layoutInflater = activity.getLayoutInflater();
        int alertDialogId = ResUtil.getLayout(activity, "allin_update_tip_alert_dialog");
        View contentView = layoutInflater.inflate(alertDialogId, null);
        confirmButton = contentView.findViewWithTag("bottom_tv");
        tipTextView = contentView.findViewWithTag("tip_tv");
        closeButton = contentView.findViewWithTag("close_btn");
        int resIdOfCloseButton = ResUtil.getDrawable(activity, "allin_icon_close");
        closeButton.setImageResource(resIdOfCloseButton);
        int tipOfSetting = ResUtil.getString(activity, "allin_update_permission_i_set");
        confirmButton.setText(tipOfSetting);
        dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_Dialog);
        dialog.setContentView(contentView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        dialog.show();
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first triggers the dismiss listener, so from here on this dialog
                // stops receiving permission results.
                dialog.dismiss();
                // 前往设置
                if (callback != null) {
                    if (versionInfo.isForce()) {
                        Intent intent = new Intent();
                        // The NEW_TASK flag lets startActivity run from a context that is not an
                        // Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", GlobalData.getContext().getPackageName(), null);
                        intent.setData(uri);
                        GlobalData.getContext().startActivity(intent);
                    } else {
                        callback.cancelDownload();
                    }
                }
            }
        });

        if (versionInfo != null) {
            int resIdOfStoragePermission = ResUtil.getString(activity, "allin_update_permission_need");
            // The message is formatted with the upgrade size as turned into text by
            // DataUtil.getFileSizeStr.
            String tipOfUpdatePermissionNeed = activity.getResources()
                    .getString(resIdOfStoragePermission, DataUtil.getFileSizeStr(versionInfo.getSize()));
            tipTextView.setText(tipOfUpdatePermissionNeed);
            if (versionInfo.isForce()) {
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                closeButton.setVisibility(View.GONE);
                contentView.setOnClickListener(null);
            } else {
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                closeButton.setVisibility(View.VISIBLE);
                contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                GlobalData.removeActivityLifeCycleListener(PermissionTipDialog.this);
                pendingAction = null;
            }
        });
        return this;
    }

    public PermissionTipDialog setData(VersionInfo versionInfo, DefaultApkUpgradeListener callback) {
        this.versionInfo = versionInfo;
        this.callback = callback;
        return this;
    }

    /**
     * The field is nulled so that repeated calls do nothing; the dismiss listener runs only on the
     * first call.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * This action runs once, when write-storage permission is reported as granted, before the
     * dialog is dismissed.
     */
    public void setPendingAction(Runnable pendingAction) {
        this.pendingAction = pendingAction;
    }
}
