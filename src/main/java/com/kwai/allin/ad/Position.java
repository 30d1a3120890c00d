package com.kwai.allin.ad;

/**
 * Where a banner is placed in the activity: a {@link android.view.Gravity} value.
 */
public class Position {
    private final int gravity;

    public Position(int gravity) {
        this.gravity = gravity;
    }

    public int getGravity() {
        return gravity;
    }
}
