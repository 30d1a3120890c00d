/*
 * Configures the Azeroth middleware singleton by handing it one InitParams object whose three
 * nested providers Azeroth queries when it needs a value. Camera-hardware values are all reported
 * as zero or null. The common provider supplies the application, channel, app version, ids, locale
 * and login state from AllInSDKClient and DataUtil. The user id and debug flag are kept in static
 * fields across calls, and the game id is also persisted so it can be returned before the client
 * knows it again. The API provider fixes two hosts, HTTPS, and standard SSL sockets outside debug
 * mode.
 */
package com.kwai.opensdk.allin.internal.task;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.kwai.middleware.azeroth.Azeroth;
import com.kwai.middleware.azeroth.configs.InitCameraSdkParams;
import com.kwai.middleware.azeroth.configs.InitCommonParams;
import com.kwai.middleware.azeroth.configs.InitParams;
import com.kwai.middleware.azeroth.network.BaseApiParams;
import com.kwai.middleware.azeroth.network.InitApiRequesterParams;
import com.kwai.middleware.azeroth.utils.ArrayUtils;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NoneUtil;

import java.util.List;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * Azeroth Init
 */
public class AzerothInitTask {

  /**
   * Last game id seen by getUserId while the client had one. It is null at process start and after
   * a logout is detected, and that decides whether getUserId falls back to the persisted value.
   */
  private static String  cachedGameId;
  /**
   * Debug flag from the asset file, read at most once per process and only after the debug log tag
   * is enabled; null until then.
   */
  private static Boolean cachedDebugMode;

  public static void init(Application application) {
    Azeroth.get().init(new InitParams() {
      @Override
      public long sdkConfigRequestBkgIntervalMs() {
        return 0;
      }

      @Override
      public InitCameraSdkParams getCameraSdkParams() {
        // Every hardware field is reported as unknown: zero for numbers and null for strings and
        // boxed values.
        return new InitCameraSdkParams() {

          @Override
          public String getBoardPlatform() {
            return null;
          }

          @Override
          public int getCpuCoreCount() {
            return 0;
          }

          @Override
          public int getCpuMaxFrequency() {
            return 0;
          }

          @Override
          public long getMemoryAvailableSize() {
            return 0;
          }

          @Override
          public long getMemoryTotalSize() {
            return 0;
          }

          @Override
          public long getRomAvailableSize() {
            return 0;
          }

          @Override
          public long getRomTotalSize() {
            return 0;
          }

          @Override
          public int getScreenHeight() {
            return 0;
          }

          @Override
          public int getScreenWidth() {
            return 0;
          }

          @Override
          public String getSocName() {
            return null;
          }

          @Override
          public Long getHardwareEncodeTestSuccessAverageCostTime() {
            return null;
          }

          @Override
          public Integer getHardwareEncodeTestSuccessResolution() {
            return null;
          }

          @Override
          public Boolean isHardwareEncodeCrashHappened() {
            return null;
          }

          @Override
          public Boolean isHardwareEncodeTestResult() {
            return null;
          }
        };
      }

      @Override
      public InitCommonParams getCommonParams() {
        return new InitCommonParams() {
          @Override
          public Application getContext() {
            return application;
          }

          @Override
          public SharedPreferences getSharedPreferences(String name, int mode) {
            // Uses the GlobalData context rather than the application passed to init, so
            // GlobalData must already hold a context when Azeroth asks for preferences.
            return GlobalData.getContext().getSharedPreferences(name, mode);
          }

          @Override
          public String getChannel() {
            return AllInSDKClient.getChannel();
          }

          @Override
          public String getAppVersion() {
            return DataUtil.getAppVersionName();
          }

          @Override
          public String getVersion() {
            // The version code becomes decimal text by string concatenation, e.g. 105 becomes
            // "105".
            return DataUtil.getAppVersionCode() + "";
          }

          @Override
          public String getSysRelease() {
            return "";
          }

          @Override
          public String getPlatform() {
            return "android";
          }

          @Override
          public double getLongitude() {
            return 0;
          }

          @Override
          public double getLatitude() {
            return 0;
          }

          @Override
          public String getManufacturerAndModel() {
            return "";
          }

          @Override
          public String getUserId() {
            // There are three cases. If the client has an id, it is returned and, when it differs
            // from the cache, cached and persisted. With no current id and an empty cache, as
            // right after a restart, the persisted id is returned. With no current id but a cached
            // one, the player is treated as logged out: cache and stored value are cleared and ""
            // is returned. E.g. after login as A and a restart, A comes from storage.
            String gameId = "";
            if (NoneUtil.isValidString(AllInSDKClient.getGameId())) {
              if (!AllInSDKClient.getGameId().equals(cachedGameId)) {
                cachedGameId = AllInSDKClient.getGameId();
                DataUtil.saveSPValue("ALLIN_GAME_ID", cachedGameId);
              }
              gameId = AllInSDKClient.getGameId();
            } else if (!NoneUtil.isValidString(cachedGameId)) {
              gameId = DataUtil.getSPValue("ALLIN_GAME_ID");
            } else {
              cachedGameId = null;
              DataUtil.saveSPValue("ALLIN_GAME_ID", "");
            }
            return gameId;
          }

          @Override
          public boolean isLogined() {
            // This looks only at the live client id, so it is false even while getUserId still
            // returns a persisted id.
            return !TextUtils.isEmpty(AllInSDKClient.getGameId());
          }

          @Override
          public boolean isTestMode() {
            return false;
          }

          @Override
          public String getGlobalId() {
            return DataUtil.getGlobalId();
          }

          @Override
          public String getProductName() {
            return DataUtil.getAppId();
          }

          @Override
          public String getDeviceId() {
            return DataUtil.getDeviceId();
          }

          @Override
          public String getLanguage() {
            // Produces tags such as "en-US"; a locale with no country yields a trailing hyphen,
            // e.g. "en-".
            Locale locale = Locale.getDefault();
            return locale.getLanguage() + "-" + locale.getCountry();
          }

          @Override
          public String getCountryIso() {
            return Locale.getDefault().getCountry();
          }

          @Override
          public boolean enableSyncConfig() {
            return false;
          }

          @Override
          public boolean isDebugMode() {
            boolean debug = false;
            // The asset file is read only when the All_ tag is loggable at DEBUG; otherwise the
            // result is false, and nothing is read or cached.
            if (Log.isLoggable("All_", Log.DEBUG)) {
              if (cachedDebugMode == null) {
                // Reads GlobalData's context, not the application passed to init. A missing
                // key_debug_mode entry gives Boolean.valueOf(null), i.e. false, which is cached
                // like any other value.
                cachedDebugMode = Boolean.valueOf((String) AllInSdkUtil.getAssetConfigLines(GlobalData.getContext(), "kanas.properties").get("key_debug_mode"));
              }
              debug = cachedDebugMode;
            }
            return debug;
          }

          @Override
          public Intent createIntentWithAnyUri(Context context, Uri uri) {
            return null;
          }

          @Override
          public Intent createIntentWithAnyUri(Context context, Uri uri, boolean checkValidComponent,
                                               boolean chooseFirstValidComponent) {
            return null;
          }

          @Override
          public String getPassportServiceID() {
            return "";
          }

          @Override
          public String getPassportServiceToken() {
            return "";
          }

          @Override
          public String getPassportPassToken() {
            return "";
          }

          @Override
          public String getPassportServiceSecurity() {
            return "";
          }

          @Override
          public String getHotFixPatchVersion() {
            return "";
          }
        };
      }

      @Override
      public InitApiRequesterParams getApiRequesterParams() {
        return new InitApiRequesterParams() {

          @Override
          public List<String> getHosts() {
            return ArrayUtils.asArrayList(new String[]{"api.kuaishouzt.com", "api.kwaizt.com"});
          }

          @Override
          public boolean useHttps() {
            return true;
          }

          @Override
          public boolean useStandardSSLSocketFactory() {
            // Tracks Azeroth's own debug state, so the standard SSL socket factory is turned off
            // only while Azeroth reports debug mode.
            return !Azeroth.get().isDebugMode();
          }

          // The OkHttp builder is left exactly as Azeroth configured it.
          @Override
          public void reprocessOkHttpClientBuilder(OkHttpClient.Builder okHttpClientBuilder) {

          }

          @Override
          public BaseApiParams getApiParams() {
            return new BaseApiParams();
          }

          @Override
          public List<Interceptor> getCustomApiInterceptors() {
            return null;
          }
        };
      }
    });
  }
}
