package com.kwai.opensdk.pay.cash;

/**
 * Hands the WeChat app id of a withdrawal to the one registered listener.
 */
public class CashGlobalData {
    private static OnWxAppIdRequest sWxAppIdRequest;

    /**
     * Null unregisters.
     */
    public static void registerWxAppID(OnWxAppIdRequest request) {
        sWxAppIdRequest = request;
    }

    public static void notifyWxAppId(String wxAppId) {
        OnWxAppIdRequest request = sWxAppIdRequest;
        if (request != null) {
            request.onWxAppIdRequest(wxAppId);
        }
    }
}
