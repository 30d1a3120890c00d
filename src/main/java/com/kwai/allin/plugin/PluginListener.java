package com.kwai.allin.plugin;

/**
 * Told how loading the plugins goes.
 */
public interface PluginListener {

    void onLoadStart();

    /** The class loader that sees the plugins' classes. */
    void onLoadFinish(ClassLoader classLoader);

    void onLoadError(String msg);
}
