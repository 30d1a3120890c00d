package com.kwai.opensdk.phonelogin.pwfree.base;

import android.app.Activity;

import com.kwai.opensdk.common.data.PWFreeParam;

/**
 * One carrier's one-click login: the masked phone number of the SIM and a carrier token that the
 * passport exchanges for a login.
 */
public interface PWFreeProvider {

    void init(Activity activity, PWFreeParam param);

    void getPhoneInfo(PhoneInfoCallback callback);

    void getToken(TokenCallback callback);

    PWFreeParam getParam();

    /**
     * After release every call fails and late carrier answers are dropped.
     */
    void release();
}
