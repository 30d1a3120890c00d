/*
 * Reads and writes string, int and long values in the SDK's private allin_ad preferences. It also
 * reports the app's package name, version and Android id, and formats error messages as JSON. Most
 * methods treat a null context by returning "" or 0 or by skipping the write. getPackageVersion
 * instead reaches its catch on a null context and returns two empty strings.
 */
package com.kwai.allin.ad.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import org.json.JSONObject;

/**
 * Preferences of the ad SDK and facts about the app.
 */
public class AppUtil {

    private static final String SP_NAME = "allin_ad";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getSP(Context context, String key) {
        return context == null ? "" : sp(context).getString(key, "");
    }

    public static void saveSP(Context context, String key, String value) {
        if (context != null) {
            // commit writes synchronously, so the value is stored when this returns; the number
            // setters below use apply, which returns before the write finishes.
            sp(context).edit().putString(key, value).commit();
        }
    }

    public static long getSPValueAsLong(Context context, String key) {
        return context == null ? 0 : sp(context).getLong(key, 0);
    }

    public static int getSPValue(Context context, String key) {
        return context == null ? 0 : sp(context).getInt(key, 0);
    }

    public static void saveSPApply(Context context, String key, long value) {
        if (context != null) {
            sp(context).edit().putLong(key, value).apply();
        }
    }

    public static void saveSPApply(Context context, String key, int value) {
        if (context != null) {
            sp(context).edit().putInt(key, value).apply();
        }
    }

    public static String getPackageName(Context context) {
        return context == null ? "" : context.getPackageName();
    }

    /** {versionName, versionCode}. */
    public static String[] getPackageVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // String.valueOf turns a null versionName into the text "null" rather than failing.
            return new String[]{String.valueOf(info.versionName), String.valueOf(info.versionCode)};
        } catch (Exception e) {
            return new String[]{"", ""};
        }
    }

    public static String getAndroidIdAsDeviceId(Context context) {
        if (context == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The prefix marks the source, e.g. an id abc gives ANDROID_abc; a missing id gives ""
        // rather than the prefix alone.
        return id == null ? "" : "ANDROID_" + id;
    }

    public static String getErrorMsgAsJSON(int code, String msg) {
        try {
            // e.g. code 3 and msg fail give {"code":3,"msg":"fail"}, and the catch would give
            // "3:fail"; a null msg makes put drop the key, leaving {"code":3}.
            return new JSONObject().put("code", code).put("msg", msg).toString();
        } catch (Exception e) {
            return code + ":" + msg;
        }
    }
}
