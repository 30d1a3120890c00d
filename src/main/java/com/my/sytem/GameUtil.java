package com.my.sytem;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.WindowManager;

/**
 * Screen helpers for MainActivity: keeps the screen lit while the game runs, and reads the system
 * bar heights the game page lays out around.
 */
public class GameUtil {

    /** Keeps the screen on (and lit) while the activity's window is shown. */
    public static void setScreenLight(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** The status bar height in pixels, from the system dimension; 0 if the system has none. */
    public static int getStatusBarHeight(Context context) {
        return systemDimension(context, "status_bar_height");
    }

    /** The navigation bar height in pixels, from the system dimension; 0 if the system has none. */
    public static int getNavigationBarHeight(Context context) {
        return systemDimension(context, "navigation_bar_height");
    }

    private static int systemDimension(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
