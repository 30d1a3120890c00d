package com.kwai.opensdk.allin.client.enums;

/**
 * Kind of resource a download fetches, as reported to the CDN download log.
 */
public enum DownloadResourceType {
    IMAGE,
    AUDIO,
    VIDEO,
    SCRIPT,
    ZIP,
    APK,
    OTHER
}
