/*
 * Keeps the SDK's persisted values in one private SharedPreferences file, reached only through
 * getSPValue and saveSPValue, and also supplies device identifiers, package facts and the SDK's
 * directories. While GlobalData has no context, each preference read falls back to "" and each
 * write is dropped. The device id is made once and then read back from the file. The CDN
 * statistics are one JSON object, rewritten whole on every change while holding the class lock.
 * The directory getters build on each other, so one call to getGameAppLogDir creates allin/log/app
 * under the app's files directory.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.PluginsManager;
import com.kwai.opensdk.allin.internal.plugins.interfaces.ISdk;

import org.json.JSONObject;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

/**
 * SDK 本地数据：一个 SharedPreferences 文件中的键值、设备标识、应用信息与目录
 */
public class DataUtil {

    /**
     * Every key, both these and those from Constant, lives in this one preferences file, so a key
     * name must not be reused for a different value.
     */
    private static final String SP_NAME = "allin_sdk_data";
    private static final String KEY_GLOBAL_CONFIG = "allin_global_config";
    private static final String KEY_CDN_STATISTIC = "allin_cdn_downloaded_statistic";
    private static final String KEY_IMEI_UPLOADED = "allin_imei_uploaded";
    private static final String KEY_OAID_UPLOADED = "allin_oaid_uploaded";

    private static SharedPreferences getSP() {
        Context context = GlobalData.getContext();
        // This is null while GlobalData has no context, and callers then read "" and skip writes.
        return context != null ? context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE) : null;
    }

    /**
     * 没有该键时返回 ""
     */
    public static String getSPValue(String key) {
        SharedPreferences sp = getSP();
        String value = sp != null ? sp.getString(key, "") : "";
        return value != null ? value : "";
    }

    public static void saveSPValue(String key, String value) {
        SharedPreferences sp = getSP();
        if (sp != null) {
            // apply() updates memory at once and writes to disk in the background, without
            // reporting a result.
            sp.edit().putString(key, value).apply();
        }
    }

    public static String getAppId() {
        return GlobalData.getPropertieByKey(Constant.KEY_APP_ID, "");
    }

    /**
     * 渠道 SDK（ISdk 插件）的渠道名，没有插件时为 ""
     */
    public static String getChannel() {
        ISdk sdk = PluginsManager.getInstance().getPluginInstance(ISdk.class);
        String channel = sdk != null ? sdk.getChannel() : null;
        return channel != null ? channel : "";
    }

    /**
     * 设备 id：首次生成后保存，之后每次（包括重启后）都相同。优先用 ANDROID_ID，取不到时用随机 UUID
     */
    public static synchronized String getDeviceId() {
        // The class lock makes concurrent first calls wait, so only one id is generated and
        // stored.
        String deviceId = getSPValue(Constant.KWAI_ANDROID_ID);
        if (TextUtils.isEmpty(deviceId)) {
            String androidId = null;
            Context context = GlobalData.getContext();
            if (context != null) {
                try {
                    androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                } catch (Exception e) {
                    Flog.e("DataUtil", "get android id fail " + e);
                }
            }
            // The result is ANDROID_ followed by either the ANDROID_ID or the 32 hex digits of a
            // UUID with its dashes removed.
            deviceId = !TextUtils.isEmpty(androidId)
                    ? "ANDROID_" + androidId : "ANDROID_" + UUID.randomUUID().toString().replace("-", "");
            SharedPreferences sp = getSP();
            if (sp != null) {
                // commit() writes synchronously, unlike the apply() in saveSPValue. Without a
                // context nothing is stored, and a later call builds the id again.
                sp.edit().putString(Constant.KWAI_ANDROID_ID, deviceId).commit();
            }
        }
        return deviceId;
    }

    public static String getIMEI() {
        return getSPValue(Constant.KWAI_IMEI);
    }

    /**
     * 有权限时读取 IMEI 并保存
     */
    public static void updateImei() {
        String imei = NetworkUtil.getIMEIWithoutRequestPermission();
        // Only a non-empty IMEI is saved, so a missing permission never erases one saved earlier.
        if (!TextUtils.isEmpty(imei)) {
            saveSPValue(Constant.KWAI_IMEI, imei);
        }
    }

    public static String getOaId() {
        return getSPValue(Constant.KEY_LOCAL_OAID);
    }

    /**
     * Kanas 使用的设备标识即 SDK 的设备 id
     */
    public static String getKanasId() {
        return getDeviceId();
    }

    public static String getGlobalId() {
        return getSPValue(Constant.KEY_LOCAL_GLOBAL_ID);
    }

    public static boolean hasUploadIMEI() {
        // The flag is the string "true". A key that was never written reads "" and so counts as
        // not uploaded.
        return "true".equals(getSPValue(KEY_IMEI_UPLOADED));
    }

    public static void markUploadIMEISuccess() {
        saveSPValue(KEY_IMEI_UPLOADED, "true");
    }

    public static boolean hasUploadOAID() {
        return "true".equals(getSPValue(KEY_OAID_UPLOADED));
    }

    public static void markUploadOAIDSuccess() {
        saveSPValue(KEY_OAID_UPLOADED, "true");
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSDKVersion() {
        return Constant.VERSION;
    }

    public static String getPackageName() {
        Context context = GlobalData.getContext();
        return context != null ? context.getPackageName() : "";
    }

    private static PackageInfo getPackageInfo() {
        Context context = GlobalData.getContext();
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            Flog.e("DataUtil", "get package info fail " + e);
            return null;
        }
    }

    public static String getAppVersionName() {
        PackageInfo info = getPackageInfo();
        return info != null && info.versionName != null ? info.versionName : "";
    }

    @SuppressWarnings("deprecation")
    public static int getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        // 0 means the package info could not be read.
        return info != null ? info.versionCode : 0;
    }

    /**
     * SDK 根目录（应用私有目录下）
     */
    public static File getRootDir(Context context) {
        // Directories are made on first use, and mkdirs also creates any missing parents.
        File dir = new File(context.getFilesDir(), "allin");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 日志根目录：根目录下的子目录（日志打包 log.zip 写在根目录）
     */
    public static File getLogRootDir(Context context) {
        File dir = new File(getRootDir(context), "log");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 游戏进程的文件日志目录，在日志根目录下
     */
    public static File getGameAppLogDir(Context context) {
        File dir = new File(getLogRootDir(context), "app");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static String getGlobalConfig() {
        return getSPValue(KEY_GLOBAL_CONFIG);
    }

    public static void setGloablConfig(String config) {
        saveSPValue(KEY_GLOBAL_CONFIG, config);
    }

    /**
     * JSON 对象 {key: 上报内容}，没有时为 ""
     */
    public static String getCDNDownloadedStatistic() {
        return getSPValue(KEY_CDN_STATISTIC);
    }

    public static synchronized void saveCDNDownloadedStatistic(String key, String json) {
        JSONObject statistic = readCDNStatistic();
        try {
            // The entry is stored as a JSON string, not as a nested object, and it replaces any
            // value already under that key.
            statistic.put(key, json);
        } catch (Exception e) {
            Flog.e("DataUtil", "" + e);
        }
        // The whole object is rewritten on every save. The synchronized modifier stops two saves
        // from both reading the old map, which would drop one of their entries.
        saveSPValue(KEY_CDN_STATISTIC, statistic.toString());
    }

    public static synchronized void deleteCDNDownloadedStatistic() {
        saveSPValue(KEY_CDN_STATISTIC, "");
    }

    public static synchronized void deleteCDNDownloadedStatistic(String key) {
        JSONObject statistic = readCDNStatistic();
        if (statistic.has(key)) {
            statistic.remove(key);
            // Removing the last entry stores "" rather than {}, which matches a map that was never
            // saved. An absent key causes no write.
            saveSPValue(KEY_CDN_STATISTIC, statistic.length() == 0 ? "" : statistic.toString());
        }
    }

    private static JSONObject readCDNStatistic() {
        String saved = getCDNDownloadedStatistic();
        if (!TextUtils.isEmpty(saved)) {
            try {
                return new JSONObject(saved);
            } catch (Exception e) {
                // Saved text that cannot be parsed is treated as an empty map, so the next save
                // replaces it.
                Flog.e("DataUtil", "" + e);
            }
        }
        return new JSONObject();
    }

    /**
     * 如 512B、3.4KB、12.5MB、1.2GB
     */
    public static String getFileSizeStr(long size) {
        // Below 1024 the exact count is returned, so a negative size such as -5 gives -5B.
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        // Each pass divides by 1024 and moves up one unit, stopping at TB. For example, 1536
        // becomes 1.5 with unit 0, which gives 1.5KB, and 2^50 bytes stops at 1024.0TB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", value, units[unit]);
    }
}
