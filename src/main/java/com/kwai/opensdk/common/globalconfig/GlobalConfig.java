/*
 * Static facade that forwards configuration queries, statistics, adult-check results and
 * permission results to one host-supplied GlobalConfigListener. Until setListener is called, or
 * after it is given null, each query returns a fixed fallback (empty string, false or null) and
 * each report is silently dropped.
 */
package com.kwai.opensdk.common.globalconfig;

import android.content.Context;
import android.text.TextUtils;

import com.kwai.opensdk.common.data.PWFreeParam;
import com.kwai.opensdk.common.data.PWFreeType;
import com.kwai.opensdk.common.util.DeviceIdProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 全局配置管理
 */
public class GlobalConfig {


    /**
     * One process-wide listener shared by every caller; each setListener call replaces the
     * previous one.
     */
    private static GlobalConfigListener listener;

    public static void setListener(GlobalConfigListener configListener) {
        listener = configListener;
    }

    public static String getGlobalId() {
        if (listener != null) {
            return listener.getGlobalId();
        }
        return "";
    }

    public static boolean isTestEnv() {
        if (listener != null) {
            return listener.isTestEnv();
        }
        return false;
    }

    /**
     * The listener's device id wins only when non-empty; otherwise the id comes from
     * DeviceIdProvider.
     */
    public static String getDeviceId(Context context) {
        if (listener != null && !TextUtils.isEmpty(listener.getDeviceId())) {
            return listener.getDeviceId();
        } else {
            return DeviceIdProvider.getDeviceId(context);
        }
    }


    /**
     * Events are dropped without a listener, so reports sent before setListener are lost.
     */
    public static void reportStatistics(String eventName, HashMap<String, String> property) {
        if (listener != null) {
            listener.onStatistics(eventName, property);
        }
    }

    public static void reportStatisticsWithRelation(String eventName, HashMap<String, String> property, StaticsRelation statsRelation) {
        if (listener != null) {
            listener.onStatistics(eventName, property, statsRelation);
        }
    }

    public static void notifyAdultResult(int isAdult) {
        if (listener != null) {
            listener.onGetAdultResult(isAdult);
        }
    }

    public static JSBridgeProxy getJsBridgeProxy() {
        return listener != null ? listener.getJsBridgeProxy() : null;
    }

    public static HttpProxy getHttpProxy() {
        return listener != null ? listener.getHttpProxy() : null;
    }

    /**
     * Returns null, not an empty collection, when no listener is set.
     */
    public static Collection<String> getTempScope() {
        return listener != null ? listener.getTempScope() : null;
    }

    /**
     * The result always contains 4.4.3 and 4.4.4, and the listener's entries are merged in with
     * duplicates removed. Example: listener returns ["4.4.4", "5.0"], result is {4.4.3, 4.4.4,
     * 5.0}.
     */
    public static Set<String> getWechatPayBugOsVersion() {
        Set<String> result = new HashSet<>();
        //4.4.3、4.4.4 这两个系统版本设置为黑名单
        result.add("4.4.3");
        result.add("4.4.4");
        if (listener != null && listener.getWechatPayBugOsVersion() != null && listener.getWechatPayBugOsVersion().size() > 0) {
            for (String wechatPayBugOsVersion : listener.getWechatPayBugOsVersion()) {
                result.add(wechatPayBugOsVersion);
            }
        }
        return result;
    }

    /**
     * Null both when no listener is set and when the listener returns null.
     */
    public static PWFreeType[] getPWFreeOperators() {
        if (listener != null && listener.getPWFreeOperators() != null) {
            return listener.getPWFreeOperators();
        }
        return null;
    }

    public static Map<PWFreeType, PWFreeParam> getPWFreeParams() {
        if (listener != null && listener.getPWFreeParams() != null) {
            return listener.getPWFreeParams();
        }
        return null;
    }

    public static void dispatchRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (listener != null) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Certification screen is disabled by default when no listener is set.
     */
    public static boolean isEnableCertActivity() {
        if (listener != null) {
            return listener.isEnableCertActivity();
        }
        return false;
    }


}
