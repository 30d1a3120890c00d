/*
 * Looks up resource ids by name and type in the app's own package, with each public method fixing
 * the type.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.content.Context;

/**
 * 按名称查找资源 id（找不到时为 0）
 */
public class ResUtil {

    public static int getLayout(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getString(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getDrawable(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getStyle(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    private static int getIdentifier(Context context, String name, String type) {
        // getIdentifier searches by name at runtime, for example name main with type layout. A
        // name that is not found gives 0, which callers must check before use.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
