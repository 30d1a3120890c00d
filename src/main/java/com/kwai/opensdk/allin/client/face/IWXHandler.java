package com.kwai.opensdk.allin.client.face;

import android.app.Activity;

/**
 * Receives what the WeChat entry activity gets while a WeChat login, bind or cash flow is going on.
 */
public interface IWXHandler {

    void onActivityCreate(Activity activity);

    void onReq(Activity activity, Object req);

    void onResp(Activity activity, Object resp);
}
