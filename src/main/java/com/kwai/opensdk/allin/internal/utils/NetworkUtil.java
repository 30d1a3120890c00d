/*
 * Reports the state of the active network through ConnectivityManager and reads the device IMEI
 * through TelephonyManager, guarded by the READ_PHONE_STATE permission. Every network query goes
 * through one helper that returns null when there is no context or an error occurs. The public
 * methods report that null as having no network. The two IMEI readers differ only when the
 * permission is missing: one asks for it, and the other just returns "".
 */
package com.kwai.opensdk.allin.internal.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.kwai.common.permission.PermissionRemindManager;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;

/**
 * 网络状态与 IMEI 读取
 */
public class NetworkUtil {

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager != null ? manager.getActiveNetworkInfo() : null;
        } catch (Exception e) {
            // Any exception is logged and treated the same as having no active network.
            Flog.e("NetworkUtil", "" + e);
            return null;
        }
    }

    public static boolean hasNetwork(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A network that exists but is still connecting counts as none.
        return info != null && info.isConnected();
    }

    /**
     * 已连接网络的类型名（如 WIFI、MOBILE），无网络时为 null
     */
    public static String getNetWorkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() ? info.getTypeName() : null;
    }

    public static boolean isWIFIConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Wi-Fi 为 1，其它网络（移动数据等）为 2，无网络时为 -1
     */
    public static int getActiveNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Any connected type other than Wi-Fi, Ethernet for example, also gives 2.
        return info != null && info.isConnected() ? (info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2) : -1;
    }

    /**
     * 移动网络的子类型（TelephonyManager.NETWORK_TYPE_*），无网络时为 -1
     */
    public static int getActiveNetworkSubType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() ? info.getSubtype() : -1;
    }

    /**
     * 有权限时读取 IMEI；没有权限时交给 PermissionRemindManager 申请（隐私提醒待同意时延后到同意后），本次返回 ""
     */
    public static String getIMEIIfNotThenRequest() {
        Context context = GlobalData.getContext();
        // A null context skips the request and falls through to the reader below, which then
        // returns "".
        if (context != null
                && context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            PermissionRemindManager.getInstance().requestPhoneStatePermission();
            return "";
        }
        return getIMEIWithoutRequestPermission();
    }

    /**
     * 只在已有 READ_PHONE_STATE 权限时读取 IMEI，读不到时为 ""
     */
    @SuppressWarnings("deprecation")
    public static String getIMEIWithoutRequestPermission() {
        Context context = GlobalData.getContext();
        if (context == null
                || context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId is deprecated and may throw even when the permission is granted. That
            // exception lands in the catch and gives "".
            String imei = manager != null ? manager.getDeviceId() : null;
            return imei != null ? imei : "";
        } catch (Exception e) {
            Flog.e("NetworkUtil", "get imei fail " + e);
            return "";
        }
    }
}
