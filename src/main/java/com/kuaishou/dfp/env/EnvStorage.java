/*
 * Reads and writes string values in the private "dfp_env" SharedPreferences file; a key never
 * written reads as an empty string, and apply() writes the change to disk in the background.
 */
package com.kuaishou.dfp.env;

import android.content.Context;

/**
 * Values the SDK keeps about the device environment.
 */
public class EnvStorage {

    public static String read(Context context, String key) {
        return context.getSharedPreferences("dfp_env", Context.MODE_PRIVATE).getString(key, "");
    }

    public static void write(Context context, String key, String value) {
        context.getSharedPreferences("dfp_env", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
