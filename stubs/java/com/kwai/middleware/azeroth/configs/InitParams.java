package com.kwai.middleware.azeroth.configs;

import com.kwai.middleware.azeroth.network.InitApiRequesterParams;

/**
 * Stand-in for the middleware SDK's init parameters (members the app implements).
 */
public interface InitParams {
    long sdkConfigRequestBkgIntervalMs();

    InitCameraSdkParams getCameraSdkParams();

    InitCommonParams getCommonParams();

    InitApiRequesterParams getApiRequesterParams();
}
