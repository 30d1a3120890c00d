package com.unicom.xiaowo.account.shield;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the China Unicom one-click login SDK. The SIM's number is the device's line
 * number; the access token is {@code cucc:<appId>:<number>}. Calls before init, or without a line
 * number, fail.
 */
public class UniAccountHelper {
    public static final int OK = 0;
    public static final int FAILED = 1;

    private static UniAccountHelper instance;
    private Context context;
    private String appId;

    public static synchronized UniAccountHelper getInstance() {
        if (instance == null) {
            instance = new UniAccountHelper();
        }
        return instance;
    }

    public void init(Context context, String appId, String appKey) {
        this.context = context.getApplicationContext();
        this.appId = appId;
    }

    public void getLoginPhone(Context activity, ResultListener listener) {
        String number = lineNumber();
        listener.onResult(result(number, number == null ? null
                : "{\"mobile\":\"" + number.substring(0, 3) + "****" + number.substring(number.length() - 4) + "\"}"));
    }

    public void login(Context activity, ResultListener listener) {
        String number = lineNumber();
        listener.onResult(result(number, number == null ? null
                : "{\"access_token\":\"cucc:" + appId + ":" + number + "\"}"));
    }

    private static String result(String number, String data) {
        JSONObject json = new JSONObject();
        try {
            json.put("resultCode", number == null ? FAILED : OK)
                    .put("resultMsg", number == null ? "no phone number" : "success");
            if (data != null) {
                json.put("resultData", data);
            }
        } catch (JSONException ignored) {
        }
        return json.toString();
    }

    private String lineNumber() {
        if (context == null) {
            return null;
        }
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
