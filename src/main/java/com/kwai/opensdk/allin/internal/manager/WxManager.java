package com.kwai.opensdk.allin.internal.manager;

import android.app.Activity;

import com.kwai.opensdk.allin.client.face.IWXHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands what the game's WeChat entry activity receives to the flows (login, bind, cash) that
 * registered for it while they run, and keeps the WeChat app id the cash flow was given.
 */
public class WxManager {

    private static final WxManager INSTANCE = new WxManager();

    private final List<IWXHandler> handlers = new CopyOnWriteArrayList<>();
    private String appId;

    private WxManager() {
    }

    public static WxManager getManager() {
        return INSTANCE;
    }

    public void register(IWXHandler handler) {
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void unRegister(IWXHandler handler) {
        handlers.remove(handler);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void onActivityCreate(Activity activity) {
        for (IWXHandler handler : handlers) {
            handler.onActivityCreate(activity);
        }
    }

    public void onReq(Activity activity, Object req) {
        for (IWXHandler handler : handlers) {
            handler.onReq(activity, req);
        }
    }

    public void onResp(Activity activity, Object resp) {
        for (IWXHandler handler : handlers) {
            handler.onResp(activity, resp);
        }
    }
}
