/*
 * Static switchboard for anti-addiction handling. When the ISdk plugin asks for hosting, the
 * delegate and custom-UI flag are only stored here, and a status sync starts a queued action task.
 * Otherwise each call is also forwarded to the IAddicted plugin, if one is loaded. The choice is
 * made again on every call through needsHosting.
 */
package com.kwai.opensdk.allin.internal.overlay;

import com.kwai.opensdk.allin.client.listener.AllInAntiAddictDelegate;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.PluginsManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IAddicted;
import com.kwai.opensdk.allin.internal.plugins.interfaces.ISdk;
import com.kwai.opensdk.allin.internal.task.ActionTask;

import java.util.List;

public class AntiAddictionHosting {
    /**
     * Stored in both modes; the tip page reads it to force a logout.
     */
    private static AllInAntiAddictDelegate delegate;
    private static boolean customUiEnabled;

    public static void setDelegate(AllInAntiAddictDelegate delegate) {
        Flog.v("AntiAddictionHostingMan", " has setupAntiAddictDelegate");
        AntiAddictionHosting.delegate = delegate;
        if (!needsHosting()) {
            IAddicted addicted = getAddictedPlugin();
            if (addicted != null) addicted.registerAntiAddictDelegate(delegate);
        }
    }

    private static IAddicted getAddictedPlugin() {
        return PluginsManager.getInstance().getPluginInstance(IAddicted.class);
    }

    public static AllInAntiAddictDelegate getDelegate() {
        return delegate;
    }

    private static ISdk getSdkPlugin() {
        return PluginsManager.getInstance().getPluginInstance(ISdk.class);
    }

    public static boolean needsHosting() {
        ISdk sdk = getSdkPlugin();
        // With no ISdk plugin loaded, hosting is off.
        return sdk != null ? sdk.needHostingAddictionByAllIn() : false;
    }

    public static void syncStatus() {
        Flog.v("AntiAddictionHostingMan", " syncAntiAddictStatus ");
        if (needsHosting()) {
            // start the first pending action task right away
            List tasks = TaskDespatchManager.getTasks();
            // Only the first ActionTask in the dispatch list is started and any others are left
            // alone; a null or empty list does nothing.
            if (tasks != null && tasks.size() > 0) {
                for (Object task : tasks) {
                    if (task instanceof ActionTask) {
                        ActionTask actionTask = (ActionTask) task;
                        actionTask.onImmediateStart();
                        break;
                    }
                }
            }
        } else {
            IAddicted addicted = getAddictedPlugin();
            if (addicted != null) addicted.syncAntiAddictStatus();
        }
    }

    public static void setCustomUi(boolean isEnable) {
        Flog.v("AntiAddictionHostingMan", " enableCustomUi " + isEnable);
        // The flag is kept even while hosting, so isCustomUi reflects the last request in both
        // modes.
        customUiEnabled = isEnable;
        if (!needsHosting()) {
            IAddicted addicted = getAddictedPlugin();
            if (addicted != null) addicted.enableCustomUI(isEnable);
        }
    }

    public static boolean isCustomUi() {
        return customUiEnabled;
    }
}
