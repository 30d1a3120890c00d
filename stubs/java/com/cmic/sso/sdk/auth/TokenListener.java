package com.cmic.sso.sdk.auth;

import org.json.JSONObject;

/** Stand-in for the China Mobile one-click login SDK's result listener. */
public interface TokenListener {

    void onGetTokenComplete(JSONObject result);
}
