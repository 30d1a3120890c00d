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
    public static void init(Context context) {
        Flog.d("report", "report init " + (context == null ? null : context.getPackageName()));
    }

    public static void report(LogData logData) {
        if (logData == null) {
            return;
        }
        Flog.i("report", String.valueOf(logData));
    }
}
