package com.kwai.allin.plugin;

import android.content.Context;

/**
 * Where the plugins are (an assets path) and who is told of the load.
 */
public class PluginConfig {
    private Context context;
    private String path;
    private PluginListener listener;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public PluginListener getListener() {
        return listener;
    }

    public void setListener(PluginListener listener) {
        this.listener = listener;
    }
}
