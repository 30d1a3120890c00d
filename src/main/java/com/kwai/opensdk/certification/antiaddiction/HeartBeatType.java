package com.kwai.opensdk.certification.antiaddiction;

/**
 * Whether a heartbeat is sent while the game is in front or in the background (the user-status
 * "type" parameter).
 */
public enum HeartBeatType {
    FOR_FRONT("FOR_FRONT"),
    FOR_BACKEND("FOR_BACKEND");

    private final String value;

    HeartBeatType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
