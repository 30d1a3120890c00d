package com.kuaishou.dfp.core.data;

import java.util.UUID;

/**
 * The app id and secret of this run, and the session the reports of this run share.
 */
public class DfpConfig {
    private static final DfpConfig sInstance = new DfpConfig();
    private String appId;
    private String secret;
    private String sessionId;

    public static DfpConfig getInstance() {
        return sInstance;
    }

    public synchronized void setAppId(String appId) {
        this.appId = appId;
    }

    public synchronized String getAppId() {
        return appId;
    }

    public synchronized void setSecret(String secret) {
        this.secret = secret;
    }

    public synchronized String getSessionId() {
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }
        return sessionId;
    }

    /**
     * Ends the session; the next report starts a new one.
     */
    public synchronized void reset() {
        sessionId = null;
    }
}
