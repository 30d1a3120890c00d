package com.cmic.sso.sdk.auth;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the China Mobile one-click login SDK. The SIM's number is the device's line
 * number; the login token is {@code cmcc:<appId>:<number>}. Without a line number both calls fail.
 */
public class AuthnHelper {
    public static final int OK = 103000;
    public static final int NO_NUMBER = 200000;

    private static AuthnHelper instance;
    private final Context context;

    private AuthnHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AuthnHelper(context);
        }
        return instance;
    }

    public void getPhoneInfo(String appId, String appKey, TokenListener listener) {
        String number = lineNumber();
        JSONObject result = new JSONObject();
        try {
            if (number == null) {
                result.put("resultCode", NO_NUMBER).put("desc", "no phone number");
            } else {
                result.put("resultCode", OK).put("desc", "success")
                        .put("securityphone", number.substring(0, 3) + "****" + number.substring(number.length() - 4));
            }
        } catch (JSONException ignored) {
        }
        listener.onGetTokenComplete(result);
    }

    public void loginAuth(String appId, String appKey, TokenListener listener) {
        String number = lineNumber();
        JSONObject result = new JSONObject();
        try {
            if (number == null) {
                result.put("resultCode", NO_NUMBER).put("resultDesc", "no phone number");
            } else {
                // The token is built locally from the app id and the line number, appKey is
                // ignored, and no network request is made; the real SDK gets its token from the
                // carrier's gateway over the mobile network.
                result.put("resultCode", OK).put("resultDesc", "success").put("token", "cmcc:" + appId + ":" + number);
            }
        } catch (JSONException ignored) {
        }
        listener.onGetTokenComplete(result);
    }

    private String lineNumber() {
        try {
            String number = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            if (!TextUtils.isEmpty(number) && number.length() >= 7) {
                return number;
            }
        } catch (SecurityException ignored) {
        }
        return null;
    }
}
