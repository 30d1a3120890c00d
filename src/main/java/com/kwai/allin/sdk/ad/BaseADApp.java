/*
 * Prepares plugin loading when the host application attaches its base context. A PluginConfig with
 * the "all_plugin" path and a listener is handed to Pm.init. When loading finishes, the listener
 * creates each class named in ADApi's CHANNEL_IMPL through the loaded class loader. Each instance
 * is then registered in CHANNEL under its SDK channel. The other application hooks do nothing.
 */
package com.kwai.allin.sdk.ad;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.kwai.allin.ad.ADApi;
import com.kwai.allin.ad.base.IAD;
import com.kwai.allin.plugin.PluginConfig;
import com.kwai.allin.plugin.PluginListener;
import com.kwai.allin.plugin.Pm;
import com.kwai.opensdk.allin.internal.fusion.IApplicationListener;

public class BaseADApp implements IApplicationListener {

    @Override
    public void onProxyAttachBaseContext(Context context) {
        PluginConfig config = new PluginConfig();
        config.setContext(context);
        config.setPath("all_plugin");
        // Load start and error are only logged; only a finished load changes the channel table.
        config.setListener(new PluginListener() {
            @Override
            public void onLoadStart() {
                Log.d("plugin", "plugin load start");
            }

            @Override
            public void onLoadFinish(ClassLoader classLoader) {
                Log.d("plugin", "plugin load finish");
                // anonymous subclass to reach ADApi's channel tables
                new ADApi() {

                    public void reload() {
                        for (String clazz : CHANNEL_IMPL) {
                            // Each name in CHANNEL_IMPL is loaded as an IAD through the class
                            // loader the plugin load produced.
                            IAD iad = Pm.loadClass(clazz, IAD.class, classLoader);
                            // A null result, meaning the class gave no IAD instance, is skipped,
                            // so loading goes on for the other names.
                            if (iad != null) {
                                com.kwai.allin.ad.base.Log.d("demo_", "add impl" + iad.getSDKChannel());
                                // The first IAD registered for a channel is kept; a later one with
                                // the same channel is ignored.
                                if (!CHANNEL.containsKey(iad.getSDKChannel())) {
                                    CHANNEL.put(iad.getSDKChannel(), iad);
                                }
                            }
                        }
                    }
                }.reload();
            }

            @Override
            public void onLoadError(String msg) {
                Log.d("plugin", "plugin load error:" + msg);
            }
        });

        Pm.init(config);
    }

    /**
     * The create, terminate and configuration hooks do nothing.
     */
    @Override
    public void onProxyCreate(Application app) {

    }

    @Override
    public void onProxyTerminate() {

    }

    @Override
    public void onProxyConfigurationChanged(Configuration newConfig) {

    }

}
