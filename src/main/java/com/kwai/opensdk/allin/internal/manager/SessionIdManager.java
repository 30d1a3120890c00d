/*
 * Lazily creates one shared instance that builds login and payment ids from the device id and the
 * current time in milliseconds. It remembers the latest id of each kind for later reads.
 */
package com.kwai.opensdk.allin.internal.manager;

import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于生成登录ID和支付ID的类，单例
 */
public class SessionIdManager {

    private static SessionIdManager mInstance;
    private Map<String,String> keyCache = new HashMap<>();

    private SessionIdManager(){

    }

    public static SessionIdManager getInstance(){
        if(mInstance == null){
            synchronized (SessionIdManager.class){
                if(mInstance == null){
                    mInstance = new SessionIdManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * <设备id>_<ms>
     */
    public String generateLoginId(){
        // With device id abc at time 1000 this gives abc_1000; two calls in the same millisecond
        // return the same id, and each call replaces the remembered login id.
        String key = DataUtil.getDeviceId() + "_" + System.currentTimeMillis();
        keyCache.put("KEY_LOGIN",key);
        return key;
    }

    /**
     * PAY_<设备id>_<ms>
     */
    public String generatePayId(){
        String key = "PAY_" + DataUtil.getDeviceId() + "_" + System.currentTimeMillis();
        keyCache.put("KEY_PAY",key);
        return key;
    }

    /**
     * 获取登录ID
     */
    public String getLoginId(){
        // Returns an empty string until generateLoginId has run at least once.
        return keyCache.containsKey("KEY_LOGIN")?keyCache.get("KEY_LOGIN"):"";
    }

    /**
     * 获取支付ID
     */
    public String getPayId(){
        return keyCache.containsKey("KEY_PAY")?keyCache.get("KEY_PAY"):"";
    }
}
