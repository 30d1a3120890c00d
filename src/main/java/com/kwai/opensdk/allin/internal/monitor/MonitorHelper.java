package com.kwai.opensdk.allin.internal.monitor;

import android.app.Application;

import com.kwai.opensdk.allin.internal.log.Flog;

import okhttp3.Interceptor;

/**
 * Starts the network monitor: the store and upload thread of MonitorReporter, fed by the
 * MonitorInterceptor that the SDK's OkHttp client carries.
 */
public class MonitorHelper {
    private static final MonitorInterceptor interceptor = new MonitorInterceptor();

    public static void init(Application application) {
        try {
            MonitorReporter.init(application);
        } catch (Throwable t) {
            Flog.e("monitor", "monitor init failed " + t);
        }
    }

    /** The interceptor to add to the SDK's OkHttp client. */
    public static Interceptor getInterceptor() {
        return interceptor;
    }
}
