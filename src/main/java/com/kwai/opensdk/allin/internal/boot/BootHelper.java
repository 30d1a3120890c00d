/*
 * Loads the SDK's start-up configuration from the app's assets. init first calls loadProperties,
 * which reads the developer properties file, trims each value and hands the map to GlobalData. It
 * then empties PluginsManager and streams the plugin XML with a pull parser. Each plugin tag's
 * class attribute goes to loadPlugin. That method builds the object by reflection, registers it
 * with PluginsManager and, when it is an IApplicationListener, adds it to GlobalData's application
 * list. The context comes from GlobalData, so it must be set before init runs.
 */
package com.kwai.opensdk.allin.internal.boot;

import android.content.Context;
import android.util.Xml;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.fusion.IApplicationListener;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.PluginsManager;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Boots the SDK from its assets: the developer properties (allin_developer_config.properties)
 * into GlobalData, and the plugins listed in allin_plugin_config.xml
 * ({@code <plugin class="..."/>}), each made once and registered under all its plugin interfaces;
 * application listeners also go to GlobalData.getApplications().
 */
public class BootHelper {
    private static final String TAG = "BootHelper";

    public static void init() {
        Context context = GlobalData.getContext();
        loadProperties(context);
        // Clearing before parsing means a second init does not keep PluginsManager registrations
        // from the first run.
        PluginsManager.getInstance().clear();
        InputStream in = null;
        try {
            in = context.getAssets().open(Constant.Plugins);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Only start tags named plugin are acted on, whatever their nesting; a tag without a
            // class attribute yields null, which loadPlugin ignores.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "plugin".equals(parser.getName())) {
                    loadPlugin(parser.getAttributeValue(null, "class"));
                }
            }
        } catch (Exception e) {
            // An open or parse failure ends the loop here, but plugins loaded before the failure
            // stay registered.
            Flog.e(TAG, "plugin config error: " + e);
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * When the file is missing, GlobalData's properties are left as they were rather than replaced
     * with an empty map.
     */
    private static void loadProperties(Context context) {
        Properties properties = AllInSdkUtil.getProperties(context, Constant.ChannelConfig);
        if (properties == null) {
            Flog.w(TAG, Constant.ChannelConfig + " not found");
            return;
        }
        Map<String, String> map = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            // Only values are trimmed: a line "app_id=123 " keeps its trailing space in
            // Properties, and trimming turns the value into "123".
            map.put(key, properties.getProperty(key).trim());
        }
        GlobalData.setProperties(map);
    }

    /**
     * The class needs an accessible no-argument constructor. Catching Throwable means a missing
     * class or a failing static initializer is logged and the remaining plugins still load.
     */
    private static void loadPlugin(String className) {
        if (className == null || className.trim().isEmpty()) {
            return;
        }
        try {
            Object plugin = Class.forName(className.trim()).newInstance();
            PluginsManager.getInstance().register(plugin);
            // The contains check uses equals, so a plugin already in the list is not added a
            // second time.
            if (plugin instanceof IApplicationListener && !GlobalData.getApplications().contains(plugin)) {
                GlobalData.getApplications().add((IApplicationListener) plugin);
            }
            Flog.d(TAG, "plugin loaded: " + className);
        } catch (Throwable e) {
            Flog.e(TAG, "plugin " + className + " failed: " + e);
        }
    }
}
