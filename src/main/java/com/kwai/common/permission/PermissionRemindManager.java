/*
 * Process-wide singleton that drives the privacy consent prompt and the permission hint dialogs.
 * setSdkIsInit and setPrivacyRemind each show the consent dialog once both flags are true and no
 * stored agreement exists, so those two calls can come in either order. Agreeing saves the flag
 * and moves on to the READ_PHONE_STATE request; refusing opens a confirm dialog that either
 * reopens consent or exits the app. Separately, showPermissionHintDialog builds an explanation
 * from hints held by PermissionModel and stores the dialog under a key made from the permission
 * names. onRequestPermissionsResult dismisses the dialog stored under the same key.
 */
package com.kwai.common.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.kwai.common.dialog.RemindDialog;
import com.kwai.common.permission.bean.PermissionBean;
import com.kwai.common.permission.model.PermissionModel;
import com.kwai.opensdk.allin.internal.Statics;
import com.kwai.opensdk.allin.internal.activity.AllInImeiPermissionRequestActivity;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

import java.util.HashMap;

public class PermissionRemindManager {

    private static final String PRIVACY_AGREE = "all_in_privacy_agree";

    private boolean sdkIsInit;
    private boolean privacyRemind;

    private boolean delayRequestPhoneStatePermission;

    /**
     * Keys are the requested permission names joined in array order with no separator, e.g.
     * {"a","b"} gives "ab", so a result callback only matches when it passes the same names in the
     * same order.
     */
    private HashMap<String, PermissionHintDialog> permissionDialogs = new HashMap<>();

    public static PermissionRemindManager getInstance() {
        return PermissionRemindManager.PermissionRemindManagerHolder.INSTANCE;
    }

    private static class PermissionRemindManagerHolder {
        /**
         * The holder class is initialized by the JVM on the first getInstance call, which makes
         * creation lazy and safe across threads without locking.
         */
        private static PermissionRemindManager INSTANCE = new PermissionRemindManager();
    }

    private PermissionRemindManager() {
    }

    public void setSdkIsInit(boolean sdkIsInit) {
        this.sdkIsInit = sdkIsInit;
        // Shows consent only when all three conditions hold; if the SDK finishes init before the
        // remind flag is set, setPrivacyRemind performs the same check instead.
        if (privacyRemind && sdkIsInit && !getPrivacyAgreeState()) {
            showPermissionRemindDialog();
        }
    }

    public void setPrivacyRemind(boolean privacyRemind) {
        this.privacyRemind = privacyRemind;
        if (privacyRemind && sdkIsInit && !getPrivacyAgreeState()) {
            showPermissionRemindDialog();
        } else if (delayRequestPhoneStatePermission){
            requestPhoneStatePermission();
        }
    }

    public void requestPermissionsInfo(String scene, PermissionModel.PermissionInfoListener listener) {
        PermissionModel.getInstance().requestPermissionsInfo(scene, listener);
    }

    public void setDelayRequestPhoneStatePermission(boolean delayRequestPhoneStatePermission) {
        this.delayRequestPhoneStatePermission = delayRequestPhoneStatePermission;
    }

    /**
     * While the privacy remind waits for agreement, only the delay switch is set; 同意 asks again.
     * Otherwise does nothing if the permission is already granted or there is no live activity to
     * start from.
     */
    public void requestPhoneStatePermission() {
        if (privacyRemind && !getPrivacyAgreeState()) {
            setDelayRequestPhoneStatePermission(true);
        } else if (!PermissionUtil.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
            Activity currentActivity = ActivityLifeCycleManager.getInstance().getLastActivity();
            if (currentActivity != null && !currentActivity.isFinishing()) {
                AllInImeiPermissionRequestActivity.startActivityForRequestPermission(currentActivity);
            }
        }
    }

    /**
     * Only the explanatory hint is shown here; the permission type is not consulted, and the array
     * order decides the dialog's key.
     */
    public void requestPermissions(final Activity activity, String[] permissions, PermissionUtil.PermissionType permissionType) {
        showPermissionHintDialog(activity, permissions);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                           int[] grantResults) {
        try {
            if (permissions != null) {
                // Built exactly as in showPermissionHintDialog, so a matching array finds the
                // dialog shown for that request.
                StringBuilder keyBuilder = new StringBuilder();
                for (String permission : permissions) {
                    keyBuilder.append(permission);
                }
                // containsKey is checked first because remove returns null for a missing key, and
                // calling dismiss on that would throw.
                if (permissionDialogs.containsKey(keyBuilder.toString())) {
                    permissionDialogs.remove(keyBuilder.toString()).dismiss();
                }
                // 如果请求权限的返回值为空，则关闭所有的提示
                if (permissions.length == 0) {
                    // Dialogs are dismissed while iterating and the map is cleared only after the
                    // loop, so the key set is not modified mid-iteration.
                    for (String key : permissionDialogs.keySet()) {
                        permissionDialogs.get(key).dismiss();
                    }
                    permissionDialogs.clear();
                }
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed; if it happens inside the loop, the clear is
            // skipped and the remaining entries stay in the map.
            e.printStackTrace();
        }
    }

    public void showPermissionHintDialog(final Activity activity, final String[] permissons) {
        // Dialog creation and the map update are handed to ThreadUtil.executeUI rather than run on
        // the caller's thread.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                if (permissons != null && permissons.length > 0) {
                    // 读外部存储权限需要外部存储权限的说明  android.permission.READ_EXTERNAL_STORAGE   android.permission.WRITE_EXTERNAL_STORAGE
                    // 模糊定位权限需要精确定位权限的说明  android.permission.ACCESS_COARSE_LOCATION android.permission.ACCESS_FINE_LOCATION
                    boolean hasWriteStorage = false, hasFineLocation = false;
                    // A first pass records whether write storage or fine location is present, so
                    // the second pass can drop the weaker read or coarse entry wherever it sits in
                    // the array.
                    for (int i = 0; i < permissons.length; i ++) {
                        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissons[i])) {
                            hasWriteStorage = true;
                        }
                        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissons[i])) {
                            hasFineLocation = true;
                        }
                    }
                    StringBuilder desc = new StringBuilder();
                    StringBuilder keyBuilder = new StringBuilder();
                    for (int i = 0; i < permissons.length; i ++) {
                        String permission = permissons[i];
                        // Skipped permissions still go into the key, so it matches the full array
                        // that onRequestPermissionsResult receives.
                        keyBuilder.append(permission);
                        // 只要当前请求的权限中包含外部存储权限，就不用显示读外部存储的含义
                        boolean skipReadExternalStorage = hasWriteStorage && Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission);
                        // 只要当前请求的权限中包含精确定位，就不用显示模糊定位的含义
                        boolean skipCoarseLocation = hasFineLocation && Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission);
                        // 如果当前为读外部存储权限，且请求的权限中包含 android.permission.WRITE_EXTERNAL_STORAGE 则不显示
                        // 如果当前为模糊定位权限，且请求的权限中包含 android.permission.ACCESS_FINE_LOCATION 则不显示
                        if (skipReadExternalStorage || skipCoarseLocation) {
                            continue;
                        }
                        // Permissions without a fetched hint add nothing; if no hints have loaded,
                        // the description stays empty and no dialog appears.
                        PermissionBean.PermissionsBean permissionHint = PermissionModel.getInstance().findPermissionHint(permission);
                        if (permissionHint != null) {
                            desc.append(permissionHint.getDesc());
                            // The newline goes after every entry except the one at the array's
                            // last index, so a skipped or hint-less last element leaves a trailing
                            // newline: for [WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE] with
                            // hints, READ is skipped and "W\n" remains.
                            if (i != permissons.length - 1) {
                                desc.append("\n");
                            }
                        }
                    }
                    String finalDesc = desc.toString();
                    if (!TextUtils.isEmpty(finalDesc)) {
                        if (finalDesc.endsWith("\n")) {
                            // Only the single final newline is cut, turning "W\n" into "W".
                            finalDesc = finalDesc.substring(0, finalDesc.lastIndexOf("\n"));
                        }
                        PermissionHintDialog permissionDialog = new PermissionHintDialog(activity)
                                .setDescText(finalDesc);
                        permissionDialog.show();
                        // 同一组权限再次提示时，关闭之前的提示，免得它留在屏幕上
                        PermissionHintDialog oldDialog = permissionDialogs.put(keyBuilder.toString(), permissionDialog);
                        if (oldDialog != null) {
                            oldDialog.dismiss();
                        }
                    }
                }
            }
        });

    }


    private boolean getPrivacyAgreeState() {
        // Only the stored string "true" counts as agreed; a missing or any other value means the
        // prompt is still pending.
        return "true".equals(DataUtil.getSPValue(PRIVACY_AGREE));
    }

    /**
     * A non-cancelable second chance: agreeing reopens the consent dialog instead of saving
     * agreement directly, and declining exits the app.
     */
    private void showConfirmDialog(final Activity activity) {
        Dialog confirmDialog = new RemindDialog(activity)
                .setTitleText("提示")
                .setPositiveText("去同意")
                .setNegativeText("暂不")
                .setDescText("您需要同意《隐私权限政策》才能继续使用我们的服务哦")
                .setTextScrollable(false)
                .dialogNotCancelable().setPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Statics.privacyDialogEvent("allin_sdk_privacy_policy_reconfirmation_agree", null);
                        showPermissionRemindDialog();
                    }
                }).setNegativeListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Statics.privacyDialogEvent("allin_sdk_privacy_policy_reconfirmation_disagree", null);
                        ActivityLifeCycleManager.getInstance().exitApp();
                    }
                });
        confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The reconfirmation event is sent when the dialog actually appears, not when it
                // is built.
                Statics.privacyDialogEvent("allin_sdk_privacy_policy_reconfirmation", null);
            }
        });
        confirmDialog.show();
    }

    public void showPermissionRemindDialog() {
        // The last tracked activity hosts the dialog; if there is none or it is finishing, nothing
        // is shown and this method does not retry.
        final Activity activity = ActivityLifeCycleManager.getInstance().getLastActivity();
        if (activity != null && !activity.isFinishing()) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    Dialog remindDialog = new RemindDialog(activity)
                            .setTitleText("温馨提示")
                            .setPositiveText("同意")
                            .setNegativeText("不同意")
                            .dialogNotCancelable()
                            .setDescText(activity.getResources().getString(ResUtil.getString(activity, "kwai_permission_remind")))
                            .setTextScrollable(true).setPositiveListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // 存储同意状态
                                    DataUtil.saveSPValue(PRIVACY_AGREE, "true");
                                    Statics.privacyDialogEvent("allin_sdk_privacy_policy_agree", null);
                                    // Runs after the flag is saved, so getPrivacyAgreeState
                                    // returns true and the request goes ahead instead of setting
                                    // the delay switch again.
                                    requestPhoneStatePermission();
                                }
                            }).setNegativeListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Statics.privacyDialogEvent("allin_sdk_privacy_policy_disagree", null);
                                    // Declining does not save anything, so the consent prompt can
                                    // appear again on a later trigger.
                                    showConfirmDialog(activity);
                                }
                            });
                    remindDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Statics.privacyDialogEvent("allin_sdk_privacy_policy_show", null);
                        }
                    });
                    remindDialog.show();
                }
            });

        }
    }
}
