/*
 * Routes the SDK's log calls through a replaceable Logger, whose default forwards to
 * android.util.Log, and routes analytics events through a replaceable Report sink. Every level
 * method prefixes the caller's tag before delegating. report adds the pid and, when the map has an
 * ad_product key, that product's SDK version. It then hands the event to the Report or, when none
 * is set, writes it as a debug line. Passing null to setLogger silences all level methods.
 */
package com.kwai.allin.ad.base;

import com.kwai.allin.ad.newapi.ADApiV2;

import java.util.HashMap;
import java.util.Map;

public class Log {

    public interface Logger {
        void v(String tag, String msg);

        void i(String tag, String msg);

        void d(String tag, String msg);

        void w(String tag, String msg);

        void e(String tag, String msg);
    }

    public interface Report {
        void report(String action, Map<String, String> log);
    }

    /**
     * Example: with VERSION_NAME "3.2.1" and tag "report", changeTag yields "ad_3.2.1_report".
     */
    private static final String DEFAULT_TAG = "ad_" + BuildConfig.VERSION_NAME;

    private static Logger logger = null;

    private static Report report = null;

    static {
        logger = new Logger() {


            @Override
            public void v(String tag, String msg) {
                android.util.Log.v(tag, msg);
            }

            @Override
            public void i(String tag, String msg) {
                android.util.Log.i(tag, msg);
            }

            @Override
            public void d(String tag, String msg) {
                android.util.Log.d(tag, msg);
            }

            @Override
            public void w(String tag, String msg) {
                android.util.Log.w(tag, msg);
            }

            @Override
            public void e(String tag, String msg) {
                android.util.Log.e(tag, msg);
            }
        };
    }

    public static void v(String tag, String msg) {
        if (logger != null) {
            logger.v(changeTag(tag), msg);
        }
    }

    public static void i(String tag, String msg) {
        if (logger != null) {
            logger.i(changeTag(tag), msg);
        }
    }

    public static void d(String tag, String msg) {
        if (logger != null) {
            logger.d(changeTag(tag), msg);
        }
    }

    public static void w(String tag, String msg) {
        if (logger != null) {
            logger.w(changeTag(tag), msg);
        }
    }

    public static void e(String tag, String msg) {
        if (logger != null) {
            logger.e(changeTag(tag), msg);
        }
    }

    /**
     * The message goes through the logger under the bare prefix tag, or "error" when the throwable
     * is null. The stack trace depends only on whether the "All_" tag is loggable at DEBUG, not on
     * the logger.
     */
    public static void error(Throwable throwable) {
        if (logger != null) {
            logger.e(changeTag(""), throwable != null ? throwable.getMessage() : "error");
        }
        if (throwable != null && android.util.Log.isLoggable("All_", android.util.Log.DEBUG)) {
            throwable.printStackTrace();
        }
    }


    private static String changeTag(String tag) {
        return DEFAULT_TAG + "_" + tag;
    }

    public static void setLogger(Logger logger) {
        Log.logger = logger;
    }

    public static void setReport(Report report) {
        Log.report = report;
    }

    /**
     * A caller's map is changed in place by adding ad_pid. A null map is replaced by a fresh empty
     * map that gets neither ad_pid nor sdk_version.
     */
    public static void report(String action, Map<String, String> map){
        if (map != null) {
            map.put("ad_pid", ADApiV2.getInstance().getPid());
        } else {
            map = new HashMap<>();
        }

        if (map.containsKey("ad_product")) {
            // String concatenation turns the returned version into text, so a null becomes "null".
            map.put("sdk_version", ADApiV2.getInstance().getSDKVersion(map.get("ad_product")) + "");
        }

        if (report != null) {
            report.report(action, map);
        } else {
            // Fallback output looks like "Action:load ad_slot:x ad_type:1", with pairs in HashMap
            // iteration order.
            StringBuilder sb = new StringBuilder();
            sb.append("Action:").append(action);
            for (Map.Entry<String, String> item : map.entrySet()) {
                sb.append(" ").append(item.getKey()).append(":").append(item.getValue());
            }
            d("report", sb.toString());
        }
    }

    /**
     * The ints are stored as decimal strings. Because ad_product is always set here, report also
     * adds sdk_version.
     */
    public static void reportLoad(String action, int ad_source, int ad_type, String ad_slot, String ad_product) {
        Map<String, String> reportMap = new HashMap<>();
        reportMap.put("ad_product", ad_product);
        reportMap.put("ad_slot", ad_slot);
        reportMap.put("ad_type", ad_type+"");
        reportMap.put("ad_source", ad_source+"");
        report(action, reportMap);
    }
}
