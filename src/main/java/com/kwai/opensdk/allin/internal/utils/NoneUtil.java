/*
 * Small validity checks run on a string or an activity before it is used.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.app.Activity;
import android.text.TextUtils;

public class NoneUtil {

    /**
     * 非空，且不是字符串 "null"
     */
    public static boolean isValidString(String value) {
        // Trimming makes " NULL " invalid, while a string made only of spaces still counts as
        // valid.
        return !TextUtils.isEmpty(value) && !"null".equalsIgnoreCase(value.trim());
    }

    /**
     * 非空且未在结束中
     */
    public static boolean isValidActivity(Activity activity) {
        return activity != null && !activity.isFinishing();
    }
}
