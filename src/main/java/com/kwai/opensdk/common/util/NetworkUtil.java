/*
 * Reports connectivity and the mobile carrier. getISP cuts the SIM operator code to its first five
 * digits (country plus network code), maps it through a fixed table to a carrier name, and caches
 * a hit or an "N/A" outcome in a static field. getSimOperator asks TelephonyManager first, then a
 * reflective per-slot lookup for slots 0 and 1. getNetWorkType needs a connected active network,
 * while isNetAvailable needs only an available one.
 */
package com.kwai.opensdk.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.HashMap;

public final class NetworkUtil {
    /**
     * Keys are five-digit operator codes, and several codes map to the same carrier name.
     */
    private static final HashMap<String, String> IMSI_PROVIDER_MAP = new HashMap<String, String>();

    /**
     * Cached result of getISP; it stays null after an unmatched code, so such lookups repeat on
     * every call.
     */
    private static String isp;

    static {
        IMSI_PROVIDER_MAP.put("46000", "ChinaMobile");
        IMSI_PROVIDER_MAP.put("46002", "ChinaMobile");
        IMSI_PROVIDER_MAP.put("46007", "ChinaMobile");

        IMSI_PROVIDER_MAP.put("46003", "ChinaTelecom");
        IMSI_PROVIDER_MAP.put("46005", "ChinaTelecom");

        IMSI_PROVIDER_MAP.put("46001", "ChinaUnicom");
        IMSI_PROVIDER_MAP.put("46006", "ChinaUnicom");

        IMSI_PROVIDER_MAP.put("46020", "ChinaMobile");
    }

    public static String getNetWorkType(Context context) {
        if(context == null)
            return null;

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Gives the type name, such as WIFI or MOBILE, only while connected; with no active
        // network or a disconnected one, it returns null.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            return activeNetworkInfo.getTypeName();
        }

        return null;
    }

    public static String getISP(Context context) {
        if (!TextUtils.isEmpty(isp)) {
            return isp;
        }

        String operator = NetworkUtil.getSimOperator(context);

        // A missing code, or one shorter than five characters, is cached as "N/A".
        if (operator == null) {
            isp = "N/A";
            return isp;
        }

        if(operator.length() < 5){
            isp = "N/A";
            return isp;
        }
        // For example, "460011" is cut to "46001", which the table resolves; a code absent from
        // the table returns "Unknown" without caching it.
        operator = operator.substring(0, 5);

        isp = IMSI_PROVIDER_MAP.get(operator);
        if (isp != null) {
            return isp;
        }

        return "Unknown";
    }

    public static String getSimOperator(Context context) {
        if(context == null)
            return null;

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String simOperator = telephonyManager.getSimOperator();
            if (TextUtils.isEmpty(simOperator)) {
                // An empty default operator triggers slot 0, then slot 1; any exception, including
                // a null TelephonyManager, yields null.
                simOperator = getSimOperatorBySlot(context, 0);
            }
            if (TextUtils.isEmpty(simOperator)) {
                simOperator = getSimOperatorBySlot(context, 1);
            }
            return simOperator;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getSimOperatorBySlot(Context context, int slotId) {
        if(context == null){
            return null;
        }
        if(slotId < 0 || slotId > 1){
            return null;
        }

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The per-slot method is found by name through reflection; when the device's
            // TelephonyManager lacks it or the call throws, the exception is swallowed and null is
            // returned.
            Class<?> telephonyClass = Class.forName("android.telephony.TelephonyManager");
            Method method = telephonyClass.getMethod("getSimOperatorGemini", int.class);
            Object operator = method.invoke(telephonyManager, slotId);
            if (operator != null) {
                return operator.toString();
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static boolean isNetAvailable(Context context){
        boolean netAvailable = false;

        // Goes through the application context, so context itself must be non-null here.
        ConnectivityManager conn = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn != null) {
            NetworkInfo info = conn.getActiveNetworkInfo();
            if ((info != null) && info.isAvailable()) {
                netAvailable = true;
            }
        }

        return  netAvailable;
    }
}
