package com.kwai.opensdk.phonelogin.pwfree.base;

import com.kwai.opensdk.common.data.PWFreeType;

/**
 * The carrier token of a one-click login.
 */
public interface TokenCallback {

    void onToken(PWFreeType type, String token);

    void onTokenError(PWFreeType type, int code, String msg);
}
