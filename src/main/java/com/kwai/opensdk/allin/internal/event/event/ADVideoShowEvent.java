package com.kwai.opensdk.allin.internal.event.event;

/**
 * An ad other than a rewarded video was shown by the given ad channel.
 */
public interface ADVideoShowEvent {

    void adVideoShow(String channel);
}
