package com.kwai.opensdk.allin.internal.attach;

import android.app.Application;

import com.kwai.opensdk.allin.internal.log.Flog;

/**
 * Hook run first in onAppAttachBaseContext: logs which Application the SDK is attached to.
 */
public class AttachHelper {
    public static void onAttach(Application application) {
        Flog.d("attach", "attach " + (application == null ? null : application.getClass().getName()));
    }
}
