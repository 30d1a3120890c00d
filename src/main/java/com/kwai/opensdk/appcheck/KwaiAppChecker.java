/*
 * Detects which of two fixed client packages is present and picks the authorization scheme that
 * goes with it, checking the first package before the second. The select methods store their
 * choice in the static authScheme field, and getAuthScheme returns that field, so a select method
 * must run before the scheme is read.
 */
package com.kwai.opensdk.appcheck;

import android.content.Context;

import com.kwai.opensdk.common.util.PackageUtil;

public class KwaiAppChecker {

    /**
     * Null until a select method stores a scheme; one value is shared by every caller in the
     * process.
     */
    private static String authScheme;

    public static boolean isKwaiAppInstalled(Context context) {
        return PackageUtil.isAppInstalled(context, "com.smile.gifmaker") || PackageUtil.isAppInstalled(
                context, "com.kuaishou.nebula");
    }

    /**
     * 根据已安装应用选择授权 scheme
     */
    public static boolean selectAuthScheme(Context context) {
        // A version code of at least 2 counts as usable here.
        int versionCode = getAppVersionCode(context, "com.smile.gifmaker");
        if (versionCode >= 2) {
            authScheme = "kwai://authorization";
            return true;
        }
        // The second scheme is stored before the second package is checked, so a false return
        // still leaves it set.
        authScheme = "ksnebula://authorization";
        versionCode = getAppVersionCode(context, "com.kuaishou.nebula");
        if (versionCode >= 2) {
            return true;
        }
        return false;
    }
    /**
     * 根据已安装应用选择授权 scheme
     */
    public static int selectAuthSchemeCode(Context context) {
        // Returns the version code found instead of a flag, and leaves authScheme unchanged when
        // it returns 0 because neither package reaches 2.
        int versionCode = getAppVersionCode(context, "com.smile.gifmaker");
        if (versionCode >= 2) {
            authScheme = "kwai://authorization";
            return versionCode;
        } else {
            versionCode = getAppVersionCode(context, "com.kuaishou.nebula");
            if (versionCode >= 2) {
                authScheme = "ksnebula://authorization";
                return versionCode;
            }
        }
        return 0;
    }

    public static int getAppVersionCode(Context context, String packageName) {
        return PackageUtil.getPackageVersion(context, packageName);
    }

    /**
     * Checks the enabled state rather than installation, and is true if either package is enabled.
     */
    public static boolean isAnyKwaiAppEnabled(Context context) {
        return PackageUtil.isAppEnabled(context, "com.smile.gifmaker") || PackageUtil.isAppEnabled(
                context, "com.kuaishou.nebula");
    }

    public static String getAuthScheme() {
        return authScheme;
    }
}
