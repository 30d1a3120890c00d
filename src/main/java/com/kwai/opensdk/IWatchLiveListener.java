/*
 * Gets a watch-live grant's result: LiveInfo, or an error code and message.
 */
package com.kwai.opensdk;

import com.kwai.opensdk.live.LiveInfo;

/**
 * Watch-live grant results.
 */
public interface IWatchLiveListener {
    void onSuccess(LiveInfo liveInfo);

    void onFail(int errorCode, String errorMsg);
}
