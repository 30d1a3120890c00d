package com.kuaishou.dfp.core.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

/**
 * Whether the app was installed or updated since the EGID was last fetched: the version and the
 * install time are compared with those stored.
 */
public class AppChangeChecker {
    private final Context context;
    private final SharedPreferences prefs;

    public AppChangeChecker(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("dfp_app", Context.MODE_PRIVATE);
    }

    public boolean checkChanged() {
        String current = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            current = info.versionCode + ":" + info.lastUpdateTime;
        } catch (Throwable ignored) {
        }
        if (!current.equals(prefs.getString("app_stamp", null))) {
            prefs.edit().putString("app_stamp", current).apply();
            setChanged(true);
        }
        return prefs.getBoolean("changed", false);
    }

    public void setChanged(boolean changed) {
        prefs.edit().putBoolean("changed", changed).apply();
    }
}
