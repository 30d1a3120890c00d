package com.kwai.opensdk;

/**
 * Where the float ball first appears; the number is the "kwai_float_view_location" property.
 */
public enum FloatViewInitLocation {
    LEFT_TOP(0),
    RIGHT_TOP(1),
    LEFT_BOTTOM(2),
    RIGHT_BOTTOM(3);

    private final int location;

    FloatViewInitLocation(int location) {
        this.location = location;
    }

    public int getLocation() {
        return location;
    }

    public boolean isLeft() {
        return this == LEFT_TOP || this == LEFT_BOTTOM;
    }

    public boolean isTop() {
        return this == LEFT_TOP || this == RIGHT_TOP;
    }
}
