/*
 * Holds the anti-addiction state for a login: a status, a reminder status, how the reminder is
 * shown, a message and whether it can be closed. toAddictionInfo builds an instance from a server
 * JSON object and toJSONObject writes the same keys back, with the reminder way nested as
 * remind_way.type, so both methods must be changed together.
 */
package com.kwai.opensdk.common.data;

import android.text.TextUtils;

import org.json.JSONObject;

public class AddictionInfo {
    public static final int STATUS_NORMAL = 0;

    public static final int STATUS_VISITOR_TIME_LIMIT = 1;

    public static final int STATUS_REMIND_NORMAL = 0;

    public static final int STATUS_REMIND_TIME_LIMIT_TIP = 1;


    // 防沉迷提醒对话框
    public static final int STATUS_REMIND_WAY_ALERT = 1;
    // 防沉迷 toast 提醒
    public static final int STATUS_REMIND_WAY_TOAST = 2;

    /**
     * Only STATUS_NORMAL (0) counts as normal in isNormal; any other value, including unknown
     * codes, is treated as restricted.
     */
    private int status;

    private String message;

    private long interval;

    private boolean canClose;

    private int remindStatus;
    private boolean anonymous;

    /**
     * Defaults to the alert dialog (1); the parser keeps this default whenever remind_way is
     * missing, malformed or has type 0.
     */
    private int remindWay = STATUS_REMIND_WAY_ALERT;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public boolean isCanClose() {
        return canClose;
    }

    public void setCanClose(boolean canClose) {
        this.canClose = canClose;
    }

    public int getRemindStatus() {
        return remindStatus;
    }

    public void setRemindStatus(int remindStatus) {
        this.remindStatus = remindStatus;
    }

    public boolean isNormal() {
        return status == STATUS_NORMAL;
    }

    public boolean isRemindNormal(){
        return remindStatus==STATUS_REMIND_NORMAL;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public int getRemindWay() {
        return remindWay;
    }

    public void setRemindWay(int remindWay) {
        this.remindWay = remindWay;
    }


    /**
     * Returns null for a null object; otherwise missing booleans become false and missing ints
     * become 0 through the opt* readers.
     */
    public static AddictionInfo toAddictionInfo(JSONObject jsonObject) {
        AddictionInfo info = null;
        if (jsonObject != null) {
            info = new AddictionInfo();
            info.setCanClose(jsonObject.optBoolean("canClose"));

            // A missing or JSON-null message leaves the field null instead of being read as a
            // string.
            if (!jsonObject.isNull("message")) {
                info.setMessage(jsonObject.optString("message"));
            }
            info.setStatus(jsonObject.optInt("status"));
            info.setAnonymous(jsonObject.optBoolean("anonymous"));
            info.setRemindStatus(jsonObject.optInt("remind_status"));
            try {
                // getJSONObject throws when remind_way is absent or not an object, and the empty
                // catch then leaves the default. Example: {"remind_way":{"type":2}} gives toast,
                // {"remind_way":{"type":0}} keeps alert.
                int remindWay = jsonObject.getJSONObject("remind_way").optInt("type");
                //返回 0 时保留默认的提醒方式
                if (remindWay != 0) {
                    info.setRemindWay(remindWay);
                }
            } catch (Exception e) {
            }
        }
        return info;
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", status);
            jsonObject.put("canClose", canClose);
            // A null or empty message is left out, so it reads back as null after a round trip.
            if (!TextUtils.isEmpty(message)) {
                jsonObject.put("message", message);
            }
            jsonObject.put("anonymous", anonymous);
            jsonObject.put("remind_status", remindStatus);
            JSONObject remindWayJSONObject = new JSONObject();
            remindWayJSONObject.put("type", remindWay);
            jsonObject.put("remind_way", remindWayJSONObject);
        } catch (Exception e) {

        }
        return jsonObject;
    }
}
