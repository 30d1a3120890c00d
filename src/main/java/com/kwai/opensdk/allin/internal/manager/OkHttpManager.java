/*
 * One lazily built OkHttpClient is shared by all requests. Its application interceptor rewrites
 * each URL's scheme, host and port from the allin.server system property, and its network
 * interceptor passes every call to the monitor. getDefaultRequestBuild seeds requests with device
 * and app headers plus the login cookie, and HttpProxyImpl builds blocking GET and POST helpers on
 * it that merge a one-shot cookie map with per-call cookies. Header and cookie values pass through
 * headerValue, which URL-encodes any value holding a character outside printable ASCII.
 * OkHttpCallBack logs asynchronous results and closes each response after its delegate returns.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.os.Build;
import android.text.TextUtils;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.monitor.MonitorHelper;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * SDK 共用的 OkHttp 客户端、默认请求头与请求工具
 */
public class OkHttpManager {

    /**
     * JVM 系统属性：设置后（如 http://127.0.0.1:8123），所有请求改发到它的协议、主机与端口，路径和参数不变
     */
    private static final String SERVER_PROPERTY = "allin.server";

    /**
     * Volatile, so the double-checked creation in getOkHttpClient publishes a fully built client
     * to other threads.
     */
    private static volatile OkHttpClient client;

    /**
     * 每个请求都重新读取 allin.server
     */
    private static final Interceptor SERVER_INTERCEPTOR = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            HttpUrl url = toServer(request.url());
            // toServer returns the very same object when no server is set, so this reference test
            // skips rebuilding the request.
            if (url != request.url()) {
                request = request.newBuilder().url(url).build();
            }
            return chain.proceed(request);
        }
    };

    /**
     * 按 allin.server 改写地址：未设置时原样返回
     */
    public static HttpUrl toServer(HttpUrl url) {
        String server = System.getProperty(SERVER_PROPERTY);
        HttpUrl base = server == null || server.isEmpty() ? null : HttpUrl.parse(server);
        if (base == null) {
            return url;
        }
        // Only scheme, host and port change. For example, a property naming scheme http and port
        // 8123 turns a request to https on port 443 with path /a?b=1 into an http request to the
        // property's host on port 8123, still with /a?b=1. A property that HttpUrl.parse rejects
        // is ignored.
        return url.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
    }

    /**
     * 供不经过 OkHttp 的地址（WebView、HttpURLConnection）使用的同一改写
     */
    public static String toServer(String url) {
        // A null or unparsable URL is returned unchanged, so callers may pass any string.
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        return httpUrl == null ? url : toServer(httpUrl).toString();
    }

    /**
     * 共用的客户端（参数不使用）：先按 allin.server 改写地址，再由监控拦截器记录每次调用
     */
    public static OkHttpClient getOkHttpClient(Object unused) {
        // The lock is taken only while no client exists. Because the rewrite interceptor is an
        // application interceptor, it runs before the network interceptor, so the monitor sees the
        // rewritten host. Timeouts are 15 s to connect and 20 s per read or write.
        if (client == null) {
            synchronized (OkHttpManager.class) {
                if (client == null) {
                    client = new OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(20, TimeUnit.SECONDS)
                            .writeTimeout(20, TimeUnit.SECONDS)
                            .addInterceptor(SERVER_INTERCEPTOR)
                            // 网络层拦截，才能记录对端 IP
                            .addNetworkInterceptor(MonitorHelper.getInterceptor())
                            .build();
                }
            }
        }
        return client;
    }

    public static Request.Builder getDefaultRequestBuild() {
        Request.Builder builder = new Request.Builder();
        for (Map.Entry<String, String> entry : getDefaultHeaders().entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
        // 已登录时带上账号的 game_id 与 game_token（如 user-status 心跳）；自带 cookie 的请求会替换它
        String gameId = AllInSDKClient.getGameId();
        if (!TextUtils.isEmpty(gameId)) {
            builder.header("Cookie", headerValue("game_id=" + gameId + "; game_token=" + AllInSDKClient.getGameToken()));
        }
        return builder;
    }

    public static Map<String, String> getDefaultHeaders() {
        // A new map is built on each call, and a null source value becomes an empty header value.
        Map<String, String> headers = new HashMap<>();
        headers.put("channel", headerValue(DataUtil.getChannel()));
        headers.put(Constant.PUBLISH_APP_MARKET, headerValue(GlobalData.getPublishAppMarket()));
        headers.put("os", "android");
        headers.put("os-version", headerValue(Build.VERSION.RELEASE));
        headers.put("package", headerValue(DataUtil.getPackageName()));
        headers.put("app-version", headerValue(DataUtil.getAppVersionName()));
        headers.put("app-version-code", String.valueOf(DataUtil.getAppVersionCode()));
        headers.put("device-id", headerValue(DataUtil.getDeviceId()));
        return headers;
    }

    /**
     * 请求头只能是可见 ASCII，其它字符做 URL 编码
     */
    private static String headerValue(String value) {
        if (value == null) {
            return "";
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // One control character or one character above '~' makes the whole value encoded,
            // ASCII parts included. For example, Zoë 1 is sent as Zo%C3%AB+1, with the space
            // turned into a plus sign.
            if (c < 0x20 || c > 0x7e) {
                return encode(value);
            }
        }
        return value;
    }

    private static String encode(String value) {
        // UTF-8 is a charset every Java platform must support, so the catch is not expected to
        // run; a null value encodes to an empty string.
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * base 以 "?" 结尾时直接拼参数，值做 URL 编码
     */
    public static String buildUrl(String base, Map<String, String> query) {
        StringBuilder builder = new StringBuilder(base);
        if (query == null || query.isEmpty()) {
            return builder.toString();
        }
        // Separator rules, shown with the query {a: b c}: base x gives x?a=b+c, base x? gives
        // x?a=b+c, and base x?k=1 or x?k=1& gives x?k=1&a=b+c. Keys and values are both encoded,
        // and a null value becomes empty.
        if (base.indexOf('?') < 0) {
            builder.append('?');
        } else if (!base.endsWith("?") && !base.endsWith("&")) {
            builder.append('&');
        }
        boolean first = true;
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (!first) {
                builder.append('&');
            }
            first = false;
            builder.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return builder.toString();
    }

    /**
     * 记录结果后交给 delegate
     */
    public static class OkHttpCallBack implements Callback {
        private final String tag;
        private final Callback delegate;

        public OkHttpCallBack(String tag, Callback delegate) {
            this.tag = tag;
            this.delegate = delegate;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            Flog.e(tag, "request fail " + call.request().url().encodedPath() + " " + e);
            if (delegate != null) {
                delegate.onFailure(call, e);
            }
        }

        /**
         * The response is closed in finally even when the delegate throws or is null. A delegate
         * must therefore read the body before it returns and not keep it for later.
         */
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            Flog.d(tag, "response " + response.code() + " " + call.request().url().encodedPath());
            // 回调读完后统一关闭，连接回到连接池
            try {
                if (delegate != null) {
                    delegate.onResponse(call, response);
                }
            } finally {
                response.close();
            }
        }
    }

    public interface UploadListener {
        void onError(int code, String msg);

        void onResponseProgress(long progress, long total, boolean done);

        /**
         * @param urlPrefix 服务端返回的地址前缀
         * @param filePath  服务端返回的文件路径
         */
        void onComplete(String urlPrefix, String filePath);
    }

    /**
     * 阻塞式请求，返回响应内容；失败或非 2xx 时为 null
     */
    public static class HttpProxyImpl {

        private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

        /**
         * Shared by all threads under the class lock. Whichever execute runs next, on any thread
         * and for any URL, takes it.
         */
        private static Map<String, String> onceCookie;

        /**
         * 只随下一个请求发送的 cookie
         */
        public static synchronized void setOnceCookie(Map<String, String> cookies) {
            onceCookie = cookies == null ? null : new LinkedHashMap<>(cookies);
        }

        private static synchronized Map<String, String> takeOnceCookie() {
            Map<String, String> cookies = onceCookie;
            onceCookie = null;
            return cookies;
        }

        public static String get(String url, Map<String, String> headers, Map<String, String> cookies) {
            return execute(url, headers, cookies, null);
        }

        public static String postData(String url, Map<String, String> headers, String content, Map<String, String> cookies) {
            return execute(url, headers, cookies, RequestBody.create(TEXT, content == null ? "" : content));
        }

        /**
         * Null parameter values are sent as empty fields. No per-call cookies are passed, though a
         * pending once-cookie still goes along.
         */
        public static String postFrom(String url, Map<String, String> headers, Map<String, String> params) {
            FormBody.Builder form = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                }
            }
            return execute(url, headers, null, form.build());
        }

        /**
         * 把参数写成 JSON 对象后 POST
         */
        public static String postFormJSON(String url, Map<String, String> headers, Map<String, String> params) {
            // The parameters become a JSON object of string values, sent with the application/json
            // type.
            JSONObject json = params == null ? new JSONObject() : new JSONObject(params);
            return execute(url, headers, null, RequestBody.create(JSON, json.toString()));
        }

        private static String execute(String url, Map<String, String> headers, Map<String, String> cookies, RequestBody body) {
            Map<String, String> allCookies = new LinkedHashMap<>();
            // Once-cookies are taken first, so they are used up even if the request later fails.
            // Per-call cookies are added after them and win on equal names: once-cookies {a=1,
            // b=2} with cookies {b=3} send a=1; b=3.
            Map<String, String> once = takeOnceCookie();
            if (once != null) {
                allCookies.putAll(once);
            }
            if (cookies != null) {
                allCookies.putAll(cookies);
            }
            try {
                // The URL is set on the default builder, so a malformed URL throws here and ends
                // as null through the catch.
                Request.Builder builder = getDefaultRequestBuild().url(url);
                if (headers != null) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        if (entry.getKey() != null) {
                            // Caller headers replace default headers of the same name; null keys
                            // are skipped and null values are sent empty.
                            builder.header(entry.getKey(), headerValue(entry.getValue()));
                        }
                    }
                }
                if (!allCookies.isEmpty()) {
                    StringBuilder cookie = new StringBuilder();
                    for (Map.Entry<String, String> entry : allCookies.entrySet()) {
                        if (cookie.length() > 0) {
                            cookie.append("; ");
                        }
                        cookie.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
                    }
                    // This replaces the login Cookie from the defaults, and the joined string is
                    // encoded as a whole if any part is not printable ASCII.
                    builder.header("Cookie", headerValue(cookie.toString()));
                }
                if (body != null) {
                    builder.post(body);
                }
                Response response = getOkHttpClient(null).newCall(builder.build()).execute();
                try {
                    // A non-2xx status and a missing body both log the status and return null, and
                    // the finally closes the response in either case.
                    if (response.isSuccessful() && response.body() != null) {
                        return response.body().string();
                    }
                    Flog.e("HttpProxy", "request fail " + response.code() + " " + url);
                    return null;
                } finally {
                    response.close();
                }
            } catch (Exception e) {
                // Any exception, such as an IO error or a bad URL, is logged and yields null, so
                // callers cannot tell kinds of failure apart.
                Flog.e("HttpProxy", "request fail " + url + " " + e);
                return null;
            }
        }
    }
}
