/*
 * Resolves resources by name at runtime through Resources.getIdentifier, in the context's own
 * package. The view helpers then search an Activity, Window or layout for the resolved id. The
 * other helpers return the raw id, and getIdentifier returns 0 for an unknown name, so callers
 * must check for 0.
 */
package com.kwai.opensdk.common.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;

public final class ResourceManager {
    public static View findViewByName(Activity activity, String resName){
        int id = activity.getResources().getIdentifier(resName, "id", activity.getPackageName());

        return activity.findViewById(id);
    }

    /**
     * The Context supplies the package and resources, while the Window or layout only searches, so
     * the context's package must be the one defining the id.
     */
    public static View findViewByName(Context context, Window window, String resName){
        int id = context.getResources().getIdentifier(resName, "id", context.getPackageName());

        return window.findViewById(id);
    }

    public static View findViewByName(Context context, View layout, String resName){
        int id = context.getResources().getIdentifier(resName, "id", context.getPackageName());

        return layout.findViewById(id);
    }

    public static int findDrawableByName(Context context, String resName){
        return context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
    }

    public static int findLayoutByName(Context context, String resName){
        return context.getResources().getIdentifier(resName, "layout", context.getPackageName());
    }

    public static int findAnimByName(Context context, String resName){
        return context.getResources().getIdentifier(resName, "anim", context.getPackageName());
    }

    public static int findStyleId(Context context, String resName){
        return context.getResources().getIdentifier(resName, "style", context.getPackageName());
    }

    public static int findIdByName(Context context, String resName){
        return context.getResources().getIdentifier(resName, "id", context.getPackageName());
    }

    public static String getString(Context context, String resName){
        int id = context.getResources().getIdentifier(resName, "string", context.getPackageName());

        // For an unknown name the id is 0, and getString throws Resources.NotFoundException rather
        // than returning null.
        return context.getResources().getString(id);
    }

    public static int getDimen(Context context, String resName){
        // Returns the dimen resource id, not a pixel size; the caller must resolve it through
        // Resources to get a dimension.
        return context.getResources().getIdentifier(resName, "dimen", context.getPackageName());
    }
}
