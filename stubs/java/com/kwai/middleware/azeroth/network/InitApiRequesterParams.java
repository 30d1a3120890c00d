package com.kwai.middleware.azeroth.network;

import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * Stand-in for the middleware SDK's API requester parameters (members the app implements).
 */
public interface InitApiRequesterParams {
    List<String> getHosts();

    boolean useHttps();

    boolean useStandardSSLSocketFactory();

    void reprocessOkHttpClientBuilder(OkHttpClient.Builder builder);

    BaseApiParams getApiParams();

    List<Interceptor> getCustomApiInterceptors();
}
