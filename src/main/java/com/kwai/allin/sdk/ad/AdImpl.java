/*
 * Plugin that connects the ad library to the host SDK. In the main process only, onAppCreate
 * starts the library and registers a listener that turns the host's AdConfig into a ConfigChannel.
 * It then hands over the default HTTP headers and a SetupConfig built from host data.
 * onInitWithActivity sets debug mode, initialises the library with the last tracked activity and
 * installs a scene listener that resolves scene names through AB config values. It also routes the
 * library's reports and log lines into host channels and registers a task that forwards network
 * reconnects.
 */
package com.kwai.allin.sdk.ad;

import android.app.Application;
import android.text.TextUtils;

import com.kwai.allin.ad.ADApi;
import com.kwai.allin.ad.ADConstant;
import com.kwai.allin.ad.AdConfigManager;
import com.kwai.allin.ad.ConfigADDrift;
import com.kwai.allin.ad.ConfigChannel;
import com.kwai.allin.ad.SceneListener;
import com.kwai.allin.ad.base.Log;
import com.kwai.allin.ad.config.ConfigHttpRequestManager;
import com.kwai.allin.ad.config.model.SetupConfig;
import com.kwai.opensdk.allin.client.ABConfigClient;
import com.kwai.opensdk.allin.client.model.AdConfig;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.event.KwaiEventCenter;
import com.kwai.opensdk.allin.internal.event.event.ADVideoShowEvent;
import com.kwai.opensdk.allin.internal.event.event.RewardVideoShowEvent;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPlugin;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AdImpl implements IPlugin {

    @Override
    public void onAppCreate(Application app) {
        // Every step below runs only in the main process; other processes return without touching
        // the ad library.
        if (AllInSdkUtil.isMainProcess(app)) {
            ADApi.getApi().onAppCreate(GlobalData.getContext());
            AdConfigManager.getInstance().registerListener(new AdConfigManager.ConfigChangeListener() {
                @Override
                public ConfigChannel updateConfig(boolean byNetwork) {
                    AdConfig config;
                    // byNetwork selects getAdConfigSync, otherwise getAdConfig; either may yield
                    // null.
                    if (byNetwork) {
                        config = ConfigManager.getAdConfigSync();
                    } else {
                        config = ConfigManager.getAdConfig();
                    }

                    // A null config makes the listener return null rather than an empty
                    // ConfigChannel.
                    ConfigChannel data = null;
                    if (config != null) {
                        data = new ConfigChannel();
                        data.defChannel = parseChannel(config.type);
                        // defaultList is left unset when types is null or empty; otherwise each
                        // type code becomes a channel name in the same order.
                        if (config.types != null && config.types.size() > 0) {
                            ArrayList<String> ids = new ArrayList<>();
                            for (int i = 0; i < config.types.size(); i++) {
                                ids.add(parseChannel(config.types.get(i)));
                            }
                            data.defaultList = ids;
                        }
                        if (config.adDrifts != null) {
                            List<ConfigADDrift> allDrift = new ArrayList<>();
                            // Each adDrifts entry becomes one ConfigADDrift, keyed by its integer
                            // and carrying its JSON body.
                            for (Map.Entry<Integer, JSONObject> item : config.adDrifts.entrySet()) {
                                ConfigADDrift drift = new ConfigADDrift(item.getKey(), item.getValue());
                                allDrift.add(drift);
                            }
                            data.setAdDrifts(allDrift);
                        }
                    }
                    return data;
                }
            });
            // The last SetupConfig argument is passed as null.
            SetupConfig setupConfig = new SetupConfig(DataUtil.getAppId(), DataUtil.getChannel(), GlobalData.getPublishAppMarket(), Constant.isUserTest, DataUtil.getDeviceId(), null);
            // The default headers are handed over before setupConfig is called.
            ConfigHttpRequestManager.setDefaultHeader(OkHttpManager.getDefaultHeaders());
            ADApi.getApi().setupConfig(setupConfig);
        }
    }

    private String parseChannel(int type) {
        return ADConstant.parseChannel(type);
    }

    @Override
    public boolean isRuning() {
        // Always reports not running, whatever state the library is in.
        return false;
    }

    @Override
    public void onInitWithActivity() {
        ADApi.getApi().setDebug(Constant.DEBUG);
        // The library is initialised with whichever activity ActivityLifeCycleManager last
        // recorded.
        ADApi.getApi().init(ActivityLifeCycleManager.getInstance().getLastActivity());
        ADApi.getApi().setSceneListener(new SceneListener() {
            @Override
            public Info getInfo(String scene) {
                Object object = ABConfigClient.getInstance().getValue(scene);
                // String.valueOf turns a missing value into the text "null", which passes the
                // emptiness check but splits into one part, so the method still returns null.
                String value = String.valueOf(object);
                if (!TextUtils.isEmpty(value)) {
                    try {
                        // expected format: "<channel>_<adType>"
                        String[] infos = value.split("_");
                        // "abc_3" gives channel "abc" and adType 3; "abc" or "a_b_c" yields null,
                        // and a non-numeric type such as "abc_x" throws, is caught and yields
                        // null.
                        if (infos.length == 2) {
                            Info info = new Info();
                            info.channel = infos[0];
                            info.adType = Integer.valueOf(infos[1]);
                            return info;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        });
        addReportAndLog();
        TaskDespatchManager.registerTask(new TaskDespatchManager.Task() {
            @Override
            public void onNetworkConnectMainProcess() {
                super.onNetworkConnectMainProcess();
                // Lets the ad library react each time the main process regains a network
                // connection.
                ADApi.getApi().onNetWorkChange();
            }
        });
    }

    private void addReportAndLog() {
        Log.setReport(new Log.Report() {
            @Override
            public void report(String event, Map<String, String> params) {
                // Only show events with params also post a host event; every event, this one
                // included, is still passed to SDKReport below.
                if (event.equals("allin_sdk_ad_show") && params != null) {
                    String type = params.get("ad_type");
                    String channel = params.get("ad_product");
                    // ad_type "3" posts a reward video show event; any other value, or no value,
                    // posts a general ad video show event. A missing ad_product is sent as "".
                    if (!TextUtils.isEmpty(type) && type.equals(String.valueOf(3))) {
                        KwaiEventCenter.getInstance().post(RewardVideoShowEvent.class).rewardVideoShow(TextUtils.isEmpty(channel) ? "" : channel);
                    } else {
                        KwaiEventCenter.getInstance().post(ADVideoShowEvent.class).adVideoShow(TextUtils.isEmpty(channel) ? "" : channel);
                    }
                }
                SDKReport.report(event, params);
            }
        });
        // Each library log level is sent to the Flog method of the same level.
        Log.setLogger(new Log.Logger() {
            @Override
            public void v(String tag, String msg) {
                Flog.v(tag, msg);
            }

            @Override
            public void i(String tag, String msg) {
                Flog.i(tag, msg);
            }

            @Override
            public void d(String tag, String msg) {
                Flog.d(tag, msg);
            }

            @Override
            public void w(String tag, String msg) {
                Flog.w(tag, msg);
            }

            @Override
            public void e(String tag, String msg) {
                Flog.e(tag, msg);
            }
        });
    }
}
