/*
 * Checks one runtime permission. Below API 23 (M), permissions are granted at install time, so the
 * answer is true. From M on it asks the context, and a null context counts as not granted.
 */
package com.kwai.opensdk.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Runtime permission check (always granted below M).
 */
public class PermissionUtil {
    public static boolean hasPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return context != null && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
