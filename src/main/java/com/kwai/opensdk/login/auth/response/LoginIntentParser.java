/*
 * Reads the code, error code and error message extras once, at construction, into final fields. A
 * null Intent gives null strings and error code -1, the same -1 used when the error extra is
 * missing.
 */
package com.kwai.opensdk.login.auth.response;

import android.content.Intent;

/**
 * Reads the result Intent of the H5 authorization page (AuthH5PageView): the code, or an error.
 */
public class LoginIntentParser {
    public static final String KEY_CODE = "code";
    public static final String KEY_ERROR_CODE = "error_code";
    public static final String KEY_ERROR_MSG = "error_msg";

    private final String code;
    private final int errorCode;
    private final String errorMessage;

    public LoginIntentParser(Intent data) {
        code = data == null ? null : data.getStringExtra(KEY_CODE);
        errorCode = data == null ? -1 : data.getIntExtra(KEY_ERROR_CODE, -1);
        errorMessage = data == null ? null : data.getStringExtra(KEY_ERROR_MSG);
    }

    public String getCode() {
        return code;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
