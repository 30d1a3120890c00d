package com.kwai.opensdk.allin.internal.event.event;

/**
 * The device report answered with the user's retention day.
 */
public interface RetentionReportEvent {

    void onReceiveRetention(int retention);
}
