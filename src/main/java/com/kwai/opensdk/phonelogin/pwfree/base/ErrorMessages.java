package com.kwai.opensdk.phonelogin.pwfree.base;

import android.text.TextUtils;

/**
 * Readable text for a failure a carrier SDK returned.
 */
public class ErrorMessages {

    /**
     * The carrier's own description when it gave one, otherwise its code.
     */
    public static String getMessage(int sdkCode, String desc) {
        if (!TextUtils.isEmpty(desc)) {
            return desc + "(" + sdkCode + ")";
        }
        return "operator error " + sdkCode;
    }
}
