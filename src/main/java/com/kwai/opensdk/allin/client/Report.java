package com.kwai.opensdk.allin.client;

import android.content.Context;

import com.kwai.opensdk.allin.client.model.LogData;
import com.kwai.opensdk.allin.internal.log.Flog;

/**
 * The SDK's statistics sink. Entries are written to the SDK log (tag "report"), which the log
 * upload (user-status action upload_log) sends to the server. It must not use the monitored HTTP
 * client: the monitor interceptor reports every call through here.
 */
public class Report {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx == null ? null : ctx.getApplicationContext() == null ? ctx : ctx.getApplicationContext();
    }

    public static void report(LogData logData) {
        if (logData == null) {
            return;
        }
        Flog.i("report", String.valueOf(logData));
    }

    public static boolean isInit() {
        return context != null;
    }
}
