package com.kwai.allin.ad.base;

import android.content.Context;

/**
 * View ids of the app looked up by name; 0 when missing.
 */
public class ViewUtil {

    public static int getId(Context context, String name) {
        return ResUtil.get(context, name, "id");
    }
}
