/*
 * Every entry point ends in logEvent. It always hands GlobalConfig a new HashMap, empty when
 * params is null, so later changes to the caller's map never reach the report.
 */
package com.kwai.opensdk.common;

import com.kwai.opensdk.common.globalconfig.GlobalConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Statistics events of the open SDK, handed to the host through GlobalConfig.
 */
public class Analytics {

    public static void logEvent(String name, Map<String, String> params) {
        GlobalConfig.reportStatistics(name, params == null ? new HashMap<String, String>() : new HashMap<>(params));
    }

    public static void logSimpleEvent(String name) {
        logEvent(name, null);
    }

    /**
     * report and reportEvent behave the same as logEvent.
     */
    public static void report(String name, HashMap<String, String> params) {
        logEvent(name, params);
    }

    public static void reportEvent(String name, HashMap<String, String> params) {
        logEvent(name, params);
    }
}
