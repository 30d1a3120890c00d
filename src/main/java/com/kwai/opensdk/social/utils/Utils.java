/*
 * Bundle read helpers that return a fallback instead of throwing, plus a lookup of an integer that
 * another installed app publishes in its manifest meta-data.
 */
package com.kwai.opensdk.social.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

@SuppressWarnings("WeakerAccess")
public final class Utils {

    public static int getIntExtra(Bundle bundle, String key, int defaultValue) {
        if (bundle != null) {
            try {
                // The fallback is returned for a null bundle, a missing key, or any exception,
                // which is logged.
                defaultValue = bundle.getInt(key, defaultValue);
            } catch (Exception e) {
                Log.e("KwaiOpenSdk", "getIntExtra exception:" + e.getMessage());
            }
        }

        return defaultValue;
    }

    public static String getStringExtra(Bundle bundle, String key) {
        if (bundle != null) {
            try {
                return bundle.getString(key);
            } catch (Exception e) {
                Log.e("KwaiOpenSdk", "getStringExtra exception:" + e.getMessage());
            }
        }

        return null;
    }

    /**
     * Returns 0 when the app is not installed, has no meta-data, or lacks the key. Only
     * NameNotFoundException is caught.
     */
    public static int getKwaiAppSupportOpenSocialAPILevel(Context context) {
        int apiLevel = 0;

        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo("com.smile.gifmaker", PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                apiLevel = metaData.getInt("openSocialSdkVersionNumber", 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("KwaiOpenSdk", "get kwai open social api level failed, " + e);
        }

        return apiLevel;
    }
}
