package com.kwai.opensdk.login.auth.response;

import android.os.Bundle;

import com.kwai.opensdk.common.BaseResponse;

/**
 * The companion app's answer to an authorization request: the code (on success), the state and
 * the extra data sent with the request.
 */
public class AuthResponse extends BaseResponse {
    public static final String KEY_AUTH_CODE = "kwai_response_code";
    public static final String KEY_STATE = "kwai_response_state";
    public static final String KEY_EXTRA_DATA = "kwai_response_extra_data";
    public static final String KEY_SCOPE = "kwai_response_scope";

    private String authCode;
    private String state;
    private String extraData;
    private String scope;

    public AuthResponse(Bundle bundle) {
        parseBundle(bundle);
    }

    @Override
    public void parseBundle(Bundle bundle) {
        super.parseBundle(bundle);
        if (bundle != null) {
            authCode = bundle.getString(KEY_AUTH_CODE);
            state = bundle.getString(KEY_STATE);
            extraData = bundle.getString(KEY_EXTRA_DATA);
            scope = bundle.getString(KEY_SCOPE);
        }
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getState() {
        return state;
    }

    public String getExtraData() {
        return extraData;
    }

    public String getScope() {
        return scope;
    }
}
