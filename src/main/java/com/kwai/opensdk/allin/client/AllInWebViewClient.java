package com.kwai.opensdk.allin.client;

import android.app.Activity;

import com.kwai.opensdk.allin.client.listener.AllInWebViewListener;
import com.kwai.opensdk.allin.client.model.AllInWebViewConfig;
import com.kwai.opensdk.allin.internal.manager.AllInWebViewHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * A web view the game opens over its activity: full screen in its own activity, or floating in
 * the game's content view, as the config says. The page can call the game through the JS bridges
 * registered here ({@code window.<name>.exec(json)}).
 */
public class AllInWebViewClient {

    public Activity activity;
    public AllInWebViewConfig config;
    public AllInWebViewListener webViewListener;
    public Map<String, AllInWebViewListener> bridgeMap = new HashMap<>();

    private AllInWebViewHolder holder;

    public AllInWebViewClient(Activity activity, AllInWebViewConfig config, AllInWebViewListener webViewListener) {
        this.activity = activity;
        this.config = config;
        this.webViewListener = webViewListener;
    }

    /**
     * Makes {@code window.<name>} call the listener with the page's message; takes effect for
     * pages opened afterwards.
     */
    public void registerJSBridge(String name, AllInWebViewListener listener) {
        bridgeMap.put(name, listener);
    }

    /**
     * Opens the url, or loads it in the web view this client already has open.
     */
    public void loadUrl(String url) {
        getHolder().loadUrl(url);
    }

    /**
     * A closed web view releases its holder, so the next page gets a new one.
     */
    private AllInWebViewHolder getHolder() {
        if (holder == null || AllInWebViewHolder.getById(holder.getId()) != holder) {
            holder = new AllInWebViewHolder(this);
        }
        return holder;
    }
}
