/*
 * Reads and writes the SDK's account records in one private SharedPreferences file. Keys are the
 * channel, a suffix and, for values kept per game, the game id: channel c and game g1 give
 * c_refresh_g1. Writes use apply, so they return before the disk write finishes, but reads in the
 * same process see the new value at once. saveAccount and getAccount simply call save and load.
 */
package com.kwai.opensdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small SharedPreferences store of the open SDK: refresh tokens, the last phone number, the
 * certification/adult records and the device id. Keys carry the channel so channels don't mix.
 */
public class AccountStore {
    private static final String PREF = "kwai_opensdk_account";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static void saveRefreshToken(Context context, String gameId, String refreshToken, String channel) {
        prefs(context).edit().putString(channel + "_refresh_" + gameId, refreshToken).apply();
    }

    public static String getRefreshToken(Context context, String gameId, String channel) {
        // A token that was never saved reads as an empty string, not null.
        return prefs(context).getString(channel + "_refresh_" + gameId, "");
    }

    /** The last phone number used under this channel. */
    public static void save(Context context, String channel, String account) {
        // One number per channel: saving again overwrites the previous one.
        prefs(context).edit().putString(channel + "_account", account).apply();
    }

    public static String load(Context context, String channel) {
        return prefs(context).getString(channel + "_account", "");
    }

    public static void saveAccount(Context context, String channel, String account) {
        save(context, channel, account);
    }

    public static String getAccount(Context context, String channel) {
        return load(context, channel);
    }

    public static void saveCertificated(Context context, String gameId, String channel) {
        // Only true is ever written under this key.
        prefs(context).edit().putBoolean(channel + "_certificated_" + gameId, true).apply();
    }

    public static void saveAdult(Context context, String gameId, boolean adult, String channel) {
        prefs(context).edit().putBoolean(channel + "_adult_" + gameId, adult).apply();
    }

    /**
     * Tells a record that was never saved apart from a saved false, which isAdult cannot do
     * because both read as false there.
     */
    public static boolean hasAdultRecord(Context context, String gameId, String channel) {
        return prefs(context).contains(channel + "_adult_" + gameId);
    }

    public static boolean isAdult(Context context, String gameId, String channel) {
        return prefs(context).getBoolean(channel + "_adult_" + gameId, false);
    }

    public static String readDeviceId(Context context) {
        // The device id key has no channel prefix, so every channel shares one value. A missing id
        // reads as an empty string.
        return prefs(context).getString("device_id", "");
    }

    public static void saveDeviceId(Context context, String deviceId) {
        prefs(context).edit().putString("device_id", deviceId).apply();
    }
}
