package com.kwai.sdk;

import android.text.TextUtils;

import com.kwai.opensdk.appcheck.GameTokenManager;

/**
 * Turns the open SDK's error codes into the AllIn codes: cancel by the user (1002) becomes 2007
 * for a login and 3003 for a pay, no network / timeout (-1000, -10002) becomes 1000, anything else
 * passes through. Messages fall back to the open SDK's text for the code.
 */
class ErrorCodeUtils {
    private static final int KWAI_CANCEL = 1002;
    private static final int KWAI_NO_NETWORK = -1000;
    private static final int KWAI_TIMEOUT = -10002;

    static int toAllInErrorCode(int code) {
        if (code == KWAI_CANCEL) {
            return 2007;
        } else if (code == KWAI_NO_NETWORK || code == KWAI_TIMEOUT) {
            return 1000;
        }
        return code;
    }

    static int toAllInPayErrorCode(String code) {
        int value;
        try {
            value = Integer.parseInt(code);
        } catch (Exception e) {
            return 3002;
        }
        if (value == KWAI_CANCEL) {
            return 3003;
        }
        return toAllInErrorCode(value);
    }

    static String toAllInMsg(int code, String msg) {
        if (!TextUtils.isEmpty(msg)) {
            return msg;
        }
        try {
            return GameTokenManager.getErrorMessage(code, msg);
        } catch (Exception e) {
            return "" + code;
        }
    }

    static String toAllInMsg(String code, String msg) {
        if (!TextUtils.isEmpty(msg)) {
            return msg;
        }
        try {
            return toAllInMsg(Integer.parseInt(code), msg);
        } catch (NumberFormatException e) {
            return "" + code;
        }
    }
}
