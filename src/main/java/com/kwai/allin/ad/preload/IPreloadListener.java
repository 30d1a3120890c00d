/*
 * Preload outcome callbacks with channel, ad type and slot; success also carries the loaded
 * handler.
 */
package com.kwai.allin.ad.preload;

import com.kwai.allin.ad.ADHandler;

/**
 * Told of each preload result.
 */
public interface IPreloadListener {

    void onLoadSuccess(String channel, int adType, String slotId, ADHandler handler);

    void onLoadFail(String channel, int adType, String slotId);
}
