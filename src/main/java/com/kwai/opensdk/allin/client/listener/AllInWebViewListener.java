package com.kwai.opensdk.allin.client.listener;

import com.kwai.opensdk.allin.client.AllInWebViewClient;
import com.kwai.opensdk.allin.client.enums.AllInWebViewShareOption;

/**
 * Events of a web view: messages from the page's JS, and load and share events. Only
 * {@link #didReceiveJSMessage(String)} must be given; the other events are ignored unless
 * overridden.
 */
public abstract class AllInWebViewListener {

    public abstract void didReceiveJSMessage(String msg);

    public void didStartLoad(AllInWebViewClient client) {
    }

    public void didFinishLoad(AllInWebViewClient client) {
    }

    public void didClickWebViewShareOption(AllInWebViewClient client, AllInWebViewShareOption option) {
    }

    /**
     * Asked about a request the page makes; this default denies nothing.
     */
    public boolean shouldDenyRequest(AllInWebViewClient client, String url) {
        return false;
    }
}
