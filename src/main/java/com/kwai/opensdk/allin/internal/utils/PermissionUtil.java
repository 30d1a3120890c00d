/*
 * Checks permissions against the global context and starts runtime permission requests, tagging
 * each request with a fixed code from PermissionType.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.kwai.common.permission.PermissionRemindManager;
import com.kwai.opensdk.allin.internal.GlobalData;

public class PermissionUtil {

    public enum PermissionType {
        /**
         * Each constant carries a distinct request code, so onRequestPermissionsResult can tell
         * which request a result answers.
         */
        INIT_PERMISSION(10001),
        READ_WRITE_EXTERNAL_STORAGE(10002),
        READ_PHONE_STATE(10003);

        private final int requestCode;

        PermissionType(int requestCode) {
            this.requestCode = requestCode;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }

    public static boolean checkPermission(String permission) {
        Context context = GlobalData.getContext();
        // Without a global context, every permission counts as not granted.
        return context != null && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 发起系统权限请求（结果回到 activity 的 onRequestPermissionsResult），并显示权限说明
     */
    public static void requestPermissions(Activity activity, String[] permissions, PermissionType type) {
        // Before Android M, permissions are granted at install, so nothing is requested or shown.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        activity.requestPermissions(permissions, type.getRequestCode());
        PermissionRemindManager.getInstance().requestPermissions(activity, permissions, type);
    }
}
