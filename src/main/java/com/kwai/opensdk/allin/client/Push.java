package com.kwai.opensdk.allin.client;

import com.kwai.opensdk.allin.internal.push.PushImpl;

/**
 * Push entry: the SDK's push part, which registers the device's push token with the game server.
 */
public class Push {
    public static PushImpl getImpl() {
        return PushImpl.getInstance();
    }
}
