package com.kwai.opensdk.common;

import android.os.Bundle;

/**
 * Result carried back to the SDK: a command, a code (1 = success) and a message. The code and
 * message have several accessor names, all over the same fields.
 */
public class BaseResponse {
    public static final String KEY_COMMAND = "kwai_command";
    public static final String KEY_ERROR_CODE = "kwai_response_error_code";
    public static final String KEY_ERROR_MSG = "kwai_response_error_msg";

    private String command;
    private int resultCode;
    private String errorMsg;

    public BaseResponse() {
    }

    public void parseBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        command = bundle.getString(KEY_COMMAND);
        resultCode = bundle.getInt(KEY_ERROR_CODE);
        errorMsg = bundle.getString(KEY_ERROR_MSG);
    }

    public void toBundle(Bundle bundle) {
        bundle.putString(KEY_COMMAND, command);
        bundle.putInt(KEY_ERROR_CODE, resultCode);
        bundle.putString(KEY_ERROR_MSG, errorMsg);
    }

    public boolean isSuccess() {
        return resultCode == 1;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getErrorCode() {
        return resultCode;
    }

    public void setErrorCode(int errorCode) {
        this.resultCode = errorCode;
    }

    public int getCode() {
        return resultCode;
    }

    public void setCode(int code) {
        this.resultCode = code;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getMessage() {
        return errorMsg;
    }
}
