/*
 * Gets a live grant's result: LiveInfo, or an error code and message.
 */
package com.kwai.opensdk;

import com.kwai.opensdk.live.LiveInfo;

/**
 * Live (anchor) grant results.
 */
public interface ILiveListener {
    void onSuccess(LiveInfo liveInfo);

    void onFail(int errorCode, String errorMsg);
}
