package com.kwai.opensdk.allin.client.enums;

/**
 * Orientation a web view page asks for. Its value travels in intent extras; a value that names
 * no orientation (e.g. a missing extra, 0) reads as {@link #Unspecified}.
 */
public enum AllInWebViewOrientation {
    Unspecified(0),
    Landscape(1),
    Portrait(2);

    private final int value;

    AllInWebViewOrientation(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static AllInWebViewOrientation valueInstance(int value) {
        for (AllInWebViewOrientation orientation : values()) {
            if (orientation.value == value) {
                return orientation;
            }
        }
        return Unspecified;
    }
}
