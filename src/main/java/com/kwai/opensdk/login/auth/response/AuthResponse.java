package com.kwai.opensdk.login.auth.response;

import android.os.Bundle;

import com.kwai.opensdk.common.BaseResponse;

/**
 * The companion app's answer to an authorization request: the code (on success) and the extra
 * data sent with the request.
 */
public class AuthResponse extends BaseResponse {
    public static final String KEY_AUTH_CODE = "kwai_response_code";
    public static final String KEY_EXTRA_DATA = "kwai_response_extra_data";

    private String authCode;
    private String extraData;

    public AuthResponse(Bundle bundle) {
        parseBundle(bundle);
    }

    @Override
    public void parseBundle(Bundle bundle) {
        super.parseBundle(bundle);
        if (bundle != null) {
            authCode = bundle.getString(KEY_AUTH_CODE);
            extraData = bundle.getString(KEY_EXTRA_DATA);
        }
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getExtraData() {
        return extraData;
    }
}
