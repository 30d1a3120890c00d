/*
 * Opens and closes the soft keyboard for a view through the activity's InputMethodManager. A call
 * with a null activity or a null view does nothing. show, showSoftInput, hide and hideSoftInput
 * are plain aliases of showKeyboard and hideKeyboard.
 */
package com.kwai.opensdk.common.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard for an input view.
 */
public class KeyboardUtil {

    public static void showKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        // The input method attaches to the focused view, so focus is taken first. A show request
        // for an unfocused view can be ignored.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT makes a soft request that the system may decline, for example while a
            // hardware keyboard is in use.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hiding goes by window token, so any view in the same window works. A detached view's
            // token is null, and then nothing is hidden.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void show(Activity activity, View view) {
        showKeyboard(activity, view);
    }

    public static void hide(Activity activity, View view) {
        hideKeyboard(activity, view);
    }

    public static void showSoftInput(Activity activity, View view) {
        showKeyboard(activity, view);
    }

    public static void hideSoftInput(Activity activity, View view) {
        hideKeyboard(activity, view);
    }
}
