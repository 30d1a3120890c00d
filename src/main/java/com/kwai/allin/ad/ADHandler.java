package com.kwai.allin.ad;

import android.app.Activity;

/**
 * Handle to a loaded ad.
 */
public interface ADHandler {

    /** Shows the ad in the activity; false when it can't be shown. */
    boolean show(Activity activity);

    boolean isHidden();

    void setHidden(boolean hidden);
}
