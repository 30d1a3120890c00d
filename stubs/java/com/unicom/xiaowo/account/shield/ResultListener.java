package com.unicom.xiaowo.account.shield;

/** Stand-in for the China Unicom one-click login SDK's result listener (a JSON string). */
public interface ResultListener {

    void onResult(String result);
}
