package com.kuaishou.dfp;

/**
 * The device's EGID, or why there is none.
 */
public interface ResponseDfpCallback {

    void onSuccess(String egid);

    void onFailed(int code, String msg);
}
