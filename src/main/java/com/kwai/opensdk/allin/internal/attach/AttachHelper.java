package com.kwai.opensdk.allin.internal.attach;

import android.app.Application;

import com.kwai.opensdk.allin.internal.log.Flog;

/**
 * Hook run first in onAppAttachBaseContext: remembers which Application the SDK was attached to.
 */
public class AttachHelper {
    private static String attachedApplication;

    public static void onAttach(Application application) {
        attachedApplication = application == null ? null : application.getClass().getName();
        Flog.d("attach", "attach " + attachedApplication);
    }

    public static String getAttachedApplication() {
        return attachedApplication;
    }
}
