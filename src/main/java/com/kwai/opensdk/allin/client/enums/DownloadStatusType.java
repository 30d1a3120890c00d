package com.kwai.opensdk.allin.client.enums;

/**
 * State of a resource download, as reported to the CDN download log.
 */
public enum DownloadStatusType {
    DOWNLOADING,
    SUCCESS,
    FAILED,
    CANCELLED
}
