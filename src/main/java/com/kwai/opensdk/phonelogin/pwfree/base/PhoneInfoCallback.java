package com.kwai.opensdk.phonelogin.pwfree.base;

import com.kwai.opensdk.common.data.PWFreeType;

/**
 * The masked phone number of the SIM, as a carrier provider found it.
 */
public interface PhoneInfoCallback {

    void onPhoneInfo(PWFreeType type, String phone);

    /**
     * @param retType 0 for a local failure, 1 for one the carrier SDK returned
     */
    void onPhoneInfoError(PWFreeType type, int retType, int code, String msg);
}
