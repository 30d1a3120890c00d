/*
 * Times each OkHttp call and turns it into a monitor record. intercept forwards the request and
 * keeps the status code and elapsed milliseconds. In finally it builds one ContentValues that
 * report sends at once through SDKReport and that MonitorReporter.enqueue stores for batch upload.
 * Any error while recording is swallowed.
 */
package com.kwai.opensdk.allin.internal.monitor;

import android.content.ContentValues;
import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.SDKReport;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class MonitorInterceptor implements Interceptor {

    /**
     * Seeded with the wall clock at class load; getAndIncrement gives each concurrent call its own
     * id.
     */
    private static final AtomicLong sequence = new AtomicLong(System.currentTimeMillis());

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private void report(ContentValues values) {
        String cmd = values.getAsString("cmd");

        // With no cmd nothing is sent; otherwise every value is copied as its string form into a
        // separate map.
        if (TextUtils.isEmpty(cmd)) return;

        Map<String, String> trackParams = new HashMap<>();

        for (String key : values.keySet()) {
            trackParams.put(key, values.getAsString(key));
        }

        SDKReport.report(cmd, trackParams);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String path = chain.request().url().encodedPath();
        Response response = null;
        // errorCode and cost stay 0 when proceed throws, so a failed call is still recorded with
        // both at 0.
        int errorCode = 0;
        long cost = 0;
        ContentValues values = new ContentValues();
        long id = sequence.getAndIncrement();
        long time = System.currentTimeMillis();
        try {
            long startNs = System.nanoTime();
            response = chain.proceed(request);
            cost = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);
            errorCode = response.code();
            return response;
        } catch (Exception e) {
            Flog.d("monitor", "HTTP FAILED: " + e);
            // Any exception, an IOException included, is wrapped once more; the finally block
            // still records the call.
            throw new IOException(e);
        } finally {
            try {
                // The encoded path becomes cmd, e.g. /a/b turns into %2Fa%2Fb; encoded paths
                // ending in monitor are not recorded.
                path = URLEncoder.encode(path, "UTF-8");
                if (!path.endsWith("monitor")) {
                    values.put("call_id", id);
                    values.put("clientTimestamp", time);
                    values.put("cmd", path);
                    values.put("errorCode", errorCode);
                    values.put("cost", cost);
                    // connection() is null in an application interceptor, which gives an empty
                    // remoteip.
                    if (null != chain
                            && null != chain.connection()
                            && null != chain.connection().socket()
                            && null != chain.connection().socket().getInetAddress())
                        values.put("remoteip", chain.connection().socket().getInetAddress().getHostAddress());
                    else values.put("remoteip", "");
                    report(values);
                    MonitorReporter.enqueue(values);
                }
            } catch (Exception e) {

            }
        }
    }
}
