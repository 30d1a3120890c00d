package com.kwai.allin.ad.base;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking GET requests of the ad config. When the system property {@code allin.server} is set,
 * every request goes to its scheme, host and port, path and query kept.
 */
public class HttpUtil {

    private static final HttpUtil INSTANCE = new HttpUtil();
    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build();

    public static HttpUtil getInstance() {
        return INSTANCE;
    }

    /** The url as the {@code allin.server} setting sends it. */
    public static String redirect(String url) {
        String server = System.getProperty("allin.server");
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (server == null || server.isEmpty() || httpUrl == null) {
            return url;
        }
        HttpUrl base = HttpUrl.get(server);
        return httpUrl.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build().toString();
    }

    /** The body of a successful reply, else null. */
    public String onRequest(String url, Map<String, String> headers) {
        try {
            Request.Builder builder = new Request.Builder().url(redirect(url)).get();
            if (headers != null) {
                for (Map.Entry<String, String> item : headers.entrySet()) {
                    if (item.getKey() != null && item.getValue() != null) {
                        builder.header(item.getKey(), item.getValue());
                    }
                }
            }
            try (Response response = mClient.newCall(builder.build()).execute()) {
                return response.isSuccessful() && response.body() != null ? response.body().string() : null;
            }
        } catch (Exception e) {
            Log.e("HttpUtil", url + " " + e);
            return null;
        }
    }
}
