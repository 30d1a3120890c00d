package com.kwai.allin.ad.base;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.kwai.allin.ad.base";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 30201;
    public static final String VERSION_NAME = "3.2.1";
    public static final String VERSION_KWAI = "3.2.0";
    public static final String VERSION_GDT = "4.174.1044";
    public static final String VERSION_BT = "3.0.0.4";
}
