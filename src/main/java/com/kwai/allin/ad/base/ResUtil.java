/*
 * Resolves app resources by name and type through getIdentifier in the app's own package, giving 0
 * for a null context or an unknown name.
 */
package com.kwai.allin.ad.base;

import android.content.Context;

/**
 * Resources of the app looked up by name; 0 when missing.
 */
public class ResUtil {

    public static int getDrawable(Context context, String name) {
        return get(context, name, "drawable");
    }

    public static int getLayout(Context context, String name) {
        return get(context, name, "layout");
    }

    public static String getString(Context context, String name) {
        int id = get(context, name, "string");
        // A missing string resource returns its own name as the text, so callers always get
        // something to show.
        return id == 0 ? name : context.getString(id);
    }

    static int get(Context context, String name, String type) {
        return context == null ? 0 : context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
