/*
 * Answers package questions from one PackageManager lookup, getInfo, which turns any lookup
 * failure into null. The usual failure is a package that is not installed. Each public method maps
 * that null to false, 0 or an empty string. Several methods are aliases that only delegate to
 * another.
 */
package com.kwai.opensdk.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

/**
 * PackageManager lookups: the host app's version and other installed packages (0 or false when
 * absent).
 */
public class PackageUtil {

    private static PackageInfo getInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            // Catching Exception covers NameNotFoundException for an absent package, so callers
            // never see it.
            return null;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return getInfo(context, packageName) != null;
    }

    public static boolean isInstalled(Context context, String packageName) {
        return isAppInstalled(context, packageName);
    }

    public static int getPackageVersion(Context context, String packageName) {
        PackageInfo info = getInfo(context, packageName);
        // An absent package gives 0, which callers cannot tell apart from a real versionCode of 0.
        return info == null ? 0 : info.versionCode;
    }

    public static int getVersionCode(Context context, String packageName) {
        return getPackageVersion(context, packageName);
    }

    public static boolean isAppEnabled(Context context, String packageName) {
        PackageInfo info = getInfo(context, packageName);
        ApplicationInfo app = info == null ? null : info.applicationInfo;
        // A package that is installed but disabled gives false, as does one that is absent.
        return app != null && app.enabled;
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = getInfo(context, context.getPackageName());
        // A missing versionName gives an empty string, never null.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getVersionName(Context context) {
        return getAppVersionName(context);
    }

    public static int getAppVersionCode(Context context) {
        // Looks up the host app's own package.
        return getPackageVersion(context, context.getPackageName());
    }

    public static int getVersionCode(Context context) {
        return getAppVersionCode(context);
    }
}
