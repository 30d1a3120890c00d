package com.kwai.opensdk.live;

import com.kwai.opensdk.login.KwaiLoginHandler;

/**
 * Receives live grant results (the live login page registers itself through
 * KwaiAPIFactory.setLiveHandler).
 */
public interface LiveResultCallback extends KwaiLoginHandler {
    void onLiveResult(LiveInfo info);
}
