package com.kwai.middleware.azeroth.configs;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Stand-in for the middleware SDK's common parameters (members the app implements).
 */
public interface InitCommonParams {
    Application getContext();

    SharedPreferences getSharedPreferences(String name, int mode);

    String getChannel();

    String getAppVersion();

    String getVersion();

    String getSysRelease();

    String getPlatform();

    double getLongitude();

    double getLatitude();

    String getManufacturerAndModel();

    String getUserId();

    boolean isLogined();

    boolean isTestMode();

    String getGlobalId();

    String getProductName();

    String getDeviceId();

    String getLanguage();

    String getCountryIso();

    boolean enableSyncConfig();

    boolean isDebugMode();

    Intent createIntentWithAnyUri(Context context, Uri uri);

    Intent createIntentWithAnyUri(Context context, Uri uri, boolean checkValidComponent, boolean chooseFirstValidComponent);

    String getPassportServiceID();

    String getPassportServiceToken();

    String getPassportPassToken();

    String getPassportServiceSecurity();

    String getHotFixPatchVersion();
}
