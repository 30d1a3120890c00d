/*
 * Identifies the device's vendor ROM and whether its screen has a notch by probing system
 * properties, build fields and vendor APIs. The first call to check runs detection once and caches
 * the result in sName and sVersion; every is* helper, getName and getVersion then read that cache
 * through check. getRom builds a separate descriptor string that is cached in sRom. Both paths
 * read properties through getProp. hasNotchInScreen uses the platform cutout API on Android P and
 * later, and otherwise picks a check by manufacturer.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.DisplayCutout;

import com.kwai.opensdk.allin.internal.log.Flog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RomUtils {
    /**
     * Null means detection has not run yet; once check sets it, it is never recomputed.
     */
    private static String sName = null;
    private static String sVersion = null;
    private static String sRom = null;

    /**
     * Returns whether the cached label contains rom as a substring, and runs detection on the
     * first call. Properties are probed in a fixed order and the first non-empty one wins, so a
     * device that reports two of them gets the earlier label. An empty rom always returns true,
     * which getName and getVersion rely on to trigger detection alone.
     */
    public static boolean check(final String rom) {
        if (null != sName) {
            return sName.contains(rom);
        }

        String prop;
        if (!TextUtils.isEmpty((prop = getProp("ro.miui.ui.version.name")))) {
            sName = "MIUI";
            sVersion = prop;
        } else if (!TextUtils.isEmpty((prop = getProp("ro.build.version.emui")))) {
            sName = "EMUI";
            sVersion = prop;
        } else if (!TextUtils.isEmpty((prop = getProp("ro.build.version.opporom")))) {
            sName = "OPPO";
            sVersion = prop;
        } else if (!TextUtils.isEmpty((prop = getProp("ro.vivo.os.version")))) {
            sName = "VIVO";
            sVersion = prop;
        } else if (!TextUtils.isEmpty((prop = getProp("ro.smartisan.version")))) {
            sName = "SMARTISAN";
            sVersion = prop;
        } else if ((prop = Build.DISPLAY).toUpperCase().contains("FLYME")) {
            sName = "FLYME";
            sVersion = prop;
        } else if (isMeitu()) {
            sName = "MEITU";
            sVersion = prop;
        } else if (isSamsung()) {
            sName = "SAMSUNG";
            sVersion = prop;
        } else if (isM5()) {
            sName = "M5";
            sVersion = prop;
        } else {
            sVersion = "unknown";
            sName = Build.MANUFACTURER.toUpperCase();
        }
        return sName.contains(rom);
    }

    public static boolean isMeitu() {
        try {
            return Build.MANUFACTURER.toUpperCase().contains("MEITU");
        } catch (Exception e) {
            Flog.e("ROM", "" + e);
            return false;
        }
    }

    public static boolean isM5() {
        try {
            return Build.MODEL.toUpperCase().contains("M5");
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isSamsung() {
        try {
            return Build.MANUFACTURER.toUpperCase().contains("SAMSUNG");
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isEmui() {
        return check("EMUI");
    }

    public static boolean isMiui() {
        return check("MIUI");
    }

    public static boolean isVivo() {
        return check("VIVO");
    }

    public static boolean isOppo() {
        return check("OPPO");
    }

    public static boolean isFlyme() {
        return check("FLYME");
    }

    /**
     * No property branch of check produces either label, so this is true only when the upper-cased
     * manufacturer in the fallback contains one of them.
     */
    public static boolean is360() {
        return check("QIKU") || check("360");
    }

    public static boolean isSmartisan() {
        return check("SMARTISAN");
    }

    public static String getName() {
        if (null == sName) {
            check("");
        }
        return sName;
    }

    public static String getVersion() {
        if (null == sVersion) {
            check("");
        }
        return sVersion;
    }

    /**
     * Reads a system property through the hidden SystemProperties.get by reflection. If that gives
     * null or empty, it runs getprop and takes the first line of its output. Empty command output
     * becomes an empty string. If reflection fails and the command cannot start, the result is
     * null, so callers must handle null, empty or a value.
     */
    @SuppressLint("PrivateApi")
    public static String getProp(String name) {
        String line = null;
        BufferedReader input = null;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getDeclaredMethod("get", String.class);
            line = (String) getMethod.invoke(clazz, name);
        } catch (ClassNotFoundException e) {
            Flog.e("ROM", "" + e);
        } catch (NoSuchMethodException e) {
            Flog.e("ROM", "" + e);
        } catch (IllegalAccessException e) {
            Flog.e("ROM", "" + e);
        } catch (InvocationTargetException e) {
            Flog.e("ROM", "" + e);
        }
        // Reflection errors are only logged, so this fallback also covers the case where the class
        // or method is unavailable.
        if (TextUtils.isEmpty(line)) {
            try {
                Process p = Runtime.getRuntime().exec("getprop " + name);
                input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
                line = input.readLine();
                if (TextUtils.isEmpty(line)) {
                    line = "";
                }
            } catch (IOException ex) {
                Flog.e("ROM", "" + ex);
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Flog.e("Rom Error-IO:", e.getMessage());
                    }
                }
            }
        }
        return line;
    }

    /**
     * Returns a vendor/ROM/version descriptor, built from the first valid property in a fixed
     * order and cached while non-empty. Some branches detect with one property and take the
     * version from another. For example, if the nubia name property is A and the code property is
     * B, the result is the prefix followed by A_B.
     */
    public static String getRom() {
        if (TextUtils.isEmpty(sRom)) {
            String prop;
            if (isValid((prop = getProp("ro.miui.ui.version.name")))) {
                sRom = "XIAOMI/MIUI/" + prop;
            } else if (isValid((prop = getProp("ro.build.version.emui")))) {
                sRom = "HUAWEI/EMOTION/" + prop;
            } else if (isValid(getProp("ro.lenovo.series"))) {
                prop = getProp("ro.build.version.incremental");
                sRom = "LENOVO/VIBE/" + prop;
            } else if (isValid((prop = getProp("ro.build.nubia.rom.name")))) {
                sRom = "ZTE/NUBIA/" + prop;
                String rom_ver = getProp("ro.build.nubia.rom.code");
                sRom += "_" + rom_ver;
            } else if (isValid(getProp("ro.meizu.product.model"))) {
                prop = getProp("ro.build.display.id");
                sRom = "MEIZU/FLYME/" + prop;
            } else if (isValid((prop = getProp("ro.build.version.opporom")))) {
                sRom = "OPPO/COLOROS/" + prop;
            } else if (isValid((prop = getProp("ro.vivo.os.build.display.id")))) {
                sRom = "VIVO/FUNTOUCH/" + prop;
            } else if (isValid((prop = getProp("ro.aa.romver")))) {
                sRom = "HTC/" + prop;
                String rom_ver = getProp("ro.build.description");
                sRom = sRom + "/" + rom_ver;
            } else if (isValid((prop = getProp("ro.lewa.version")))) {
                sRom = "TCL/" + prop;
                String rom_ver = getProp("ro.build.display.id");
                sRom = sRom + "/" + rom_ver;
            } else if (isValid((prop = getProp("ro.gn.gnromvernumber")))) {
                sRom = "AMIGO/" + prop;
                String rom_ver = getProp("ro.build.display.id");
                sRom = sRom + "/" + rom_ver;
            } else if (isValid((prop = getProp("ro.build.tyd.kbstyle_version")))) {
                sRom = "DIDO/" + prop;
            } else {
                prop = getProp("ro.build.fingerprint") + "/";
                prop += getProp("ro.build.rom.id");
                sRom = prop;
            }
        }
        return sRom;
    }

    /**
     * A value counts only if it is non-empty and is not the literal text fail.
     */
    private static boolean isValid(String info) {
        return !TextUtils.isEmpty(info) && !info.equals("fail");
    }

    /*
     * 判断是否是刘海屏
     *
     * @param activity
     * @return
     */
    public static boolean hasNotchInScreen(Activity activity) {
        // From API 28 the decor view's insets report the cutout directly; any non-null
        // DisplayCutout counts as a notch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            return cutout != null;
        } else {
            // The manufacturer name, compared ignoring case, selects a vendor-specific check; any
            // other or empty manufacturer reports no notch.
            String manufacturer = Build.MANUFACTURER;
            if (!TextUtils.isEmpty(manufacturer)) {
                if (manufacturer.equalsIgnoreCase("HUAWEI")) {
                    return hasNotchHw(activity);
                } else if (manufacturer.equalsIgnoreCase("xiaomi")) {
                    return hasNotchXiaoMi(activity);
                } else if (manufacturer.equalsIgnoreCase("oppo")) {
                    return hasNotchOPPO(activity);
                } else if (manufacturer.equalsIgnoreCase("vivo")) {
                    return hasNotchVIVO(activity);
                } else {
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * 小米刘海屏判断
     *
     * @param context
     * @return
     */
    private static boolean hasNotchXiaoMi(Context context) {
        boolean ret = false;
        try {
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            // Calls SystemProperties.getInt by reflection; any failure is printed and leaves ret
            // false.
            Method get = SystemProperties.getMethod("getInt", String.class, int.class);
            //参数1：名称，参数2：如果找不到返回的默认值
            int isNotch = (int) get.invoke(SystemProperties, "ro.miui.notch", 0);
            // Only the exact value 1 counts as a notch; 0 is returned when the property is absent.
            ret = (isNotch == 1) ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 华为刘海屏判断
     *
     * @param context
     * @return
     */
    private static boolean hasNotchHw(Context context) {
        boolean ret = false;
        try {
            // The helper class is loaded through the context's class loader. Any exception,
            // including a missing class, is swallowed and gives false.
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * OPPO刘海屏判断
     *
     * @param context
     * @return
     */
    private static boolean hasNotchOPPO(Context context) {
        // This check has no try block, so any exception from the package manager reaches the
        // caller.
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * VIVO刘海判断
     *
     * @param context
     */
    private static boolean hasNotchVIVO(Context context) {
        boolean ret = false;
        try {
            Class FtFeature = Class.forName("android.util.FtFeature");
            Method method = FtFeature.getMethod("isFeatureSupport", int.class);
            // Calls the static isFeatureSupport with the fixed flag 0x00000020; failures are
            // printed and give false.
            ret = (boolean) method.invoke(FtFeature, 0x00000020);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
