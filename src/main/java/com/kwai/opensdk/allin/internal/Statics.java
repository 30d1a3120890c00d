/*
 * Each method builds a fresh string map and passes it to SDKReport.report under an action
 * constant. The generate calls must come before the get calls, because the get calls read whatever
 * id SessionIdManager last produced. A pay result logged before logPayFuncCall therefore carries
 * the id from an earlier session.
 */
package com.kwai.opensdk.allin.internal;

import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.manager.SessionIdManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Statistics points of the login and pay flows. A login click starts a login session and a pay
 * call starts a pay session (SessionIdManager); every later event of the flow carries its id.
 */
public class Statics {
    private static final String LOGIN_ID = "login_id";
    private static final String PAY_ID = "pay_id";

    public static void logLoginClickWithUI() {
        Map<String, String> data = new HashMap<>();
        // Uses the same action as logLoginClickWithType, so the two are told apart only by the
        // type value "ui".
        data.put("type", "ui");
        data.put(LOGIN_ID, SessionIdManager.getInstance().generateLoginId());
        SDKReport.report(SDKReport.ALLIN_SDK_CLICK_LOGIN, data);
    }

    public static void logLoginClickWithType(UserType.Login type) {
        Map<String, String> data = new HashMap<>();
        // String.valueOf gives the enum name, for example PHONE, or the text null when type is
        // null.
        data.put("type", String.valueOf(type));
        data.put(LOGIN_ID, SessionIdManager.getInstance().generateLoginId());
        SDKReport.report(SDKReport.ALLIN_SDK_CLICK_LOGIN, data);
    }

    public static void logAllinLoginResult(Map<String, String> data) {
        SDKReport.report(SDKReport.ALLIN_SDK_LOGIN, withId(data, LOGIN_ID, SessionIdManager.getInstance().getLoginId()));
    }

    public static void logAllinLoginShowOrClickEvent(String action, Map<String, String> data) {
        SDKReport.report(action, withId(data, LOGIN_ID, SessionIdManager.getInstance().getLoginId()));
    }

    public static void logPayFuncCall(PayModel payModel) {
        Map<String, String> data = new HashMap<>();
        data.put(PAY_ID, SessionIdManager.getInstance().generatePayId());
        // A null order still logs the call with the new pay id only. A null productId is logged as
        // the text null.
        if (payModel != null) {
            data.put("product_id", String.valueOf(payModel.getProductId()));
            data.put("price", String.valueOf(payModel.getPrice()));
        }
        SDKReport.report(SDKReport.ALLIN_SDK_GAME_CALL_PAY_FUNC, data);
    }

    public static void logPayStart() {
        SDKReport.report(SDKReport.ALLIN_SDK_PAY_START, withId(null, PAY_ID, SessionIdManager.getInstance().getPayId()));
    }

    public static void logPreparePayResult(int code, String msg, String orderId) {
        Map<String, String> data = new HashMap<>();
        data.put("result", String.valueOf(code));
        // msg and orderId go in as given, and HashMap accepts null values, so absent ones are sent
        // as null entries.
        data.put("error_msg", msg);
        data.put("order_id", orderId);
        SDKReport.report(SDKReport.ALLIN_SDK_PREPARE_PAY_RESULT, withId(data, PAY_ID, SessionIdManager.getInstance().getPayId()));
    }

    public static void logPayResult(Map<String, String> data) {
        SDKReport.report(SDKReport.ALLIN_SDK_PAY, withId(data, PAY_ID, SessionIdManager.getInstance().getPayId()));
    }

    public static void logAllinPayEvent(String action, Map<String, String> data) {
        SDKReport.report(action, withId(data, PAY_ID, SessionIdManager.getInstance().getPayId()));
    }

    public static void privacyDialogEvent(String action, Map<String, String> data) {
        // Not tied to a session: the map goes to SDKReport unchanged, without a copy or an added
        // id.
        SDKReport.report(action, data);
    }

    private static Map<String, String> withId(Map<String, String> data, String key, String id) {
        // Copies the caller's map so that adding the id never changes it, and treats null as
        // empty. put overwrites any value the caller already gave under the same key, so the
        // session id wins. For example, {result=0} with key pay_id becomes {result=0,
        // pay_id=current pay id}.
        Map<String, String> result = data == null ? new HashMap<String, String>() : new HashMap<>(data);
        result.put(key, id);
        return result;
    }
}
