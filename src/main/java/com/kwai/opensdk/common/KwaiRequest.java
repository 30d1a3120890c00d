package com.kwai.opensdk.common;

import android.app.Activity;

/**
 * A request sent through IKwaiAPI.sendRequest: send → execute → start. Subclasses override the
 * step they need.
 */
public class KwaiRequest {
    private String packageName;

    /** Whether the request needs the companion app installed. */
    public boolean requiresAppCheck() {
        return false;
    }

    /** Tells the request's listeners it could not be sent. */
    public void notifyFailure() {
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean send(Activity activity) {
        return execute(activity);
    }

    public boolean execute(Activity activity) {
        return start(activity);
    }

    public boolean start(Activity activity) {
        return false;
    }

    public boolean isReady() {
        return true;
    }

    public void cancel() {
    }

    public boolean needsResult() {
        return true;
    }

    public void release() {
    }
}
