/*
 * Mutable state object that AllInAntiAddictDelegate.didAddictInfoUpdate receives. Setters store
 * each value as given, and isNormal is the only answer derived from the fields rather than
 * returned as stored.
 */
package com.kwai.opensdk.allin.client.model;

/**
 * Anti-addiction state handed to the game: status 0 is normal (no limit); the message is the
 * tip to show, and canClose says whether the player may close it.
 */
public class AntiAddictInfo {
    public static final int STATUS_NORMAL = 0;

    private int status;
    private String message;
    private long interval;
    /**
     * Defaults to false, so the tip counts as not closable unless setCanClose(true) was called.
     */
    private boolean canClose;
    private boolean anonymous;
    /**
     * remindStatus and remindWay are plain ints with no constants or checks here; an unset value
     * reads as 0.
     */
    private int remindStatus;
    private int remindWay;

    /**
     * True only for status 0. An unset int field is 0, so a freshly built object reads as normal
     * until setStatus is called with another value.
     */
    public boolean isNormal() {
        return status == STATUS_NORMAL;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public boolean isCanClose() {
        return canClose;
    }

    public void setCanClose(boolean canClose) {
        this.canClose = canClose;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public int getRemindStatus() {
        return remindStatus;
    }

    public void setRemindStatus(int remindStatus) {
        this.remindStatus = remindStatus;
    }

    public int getRemindWay() {
        return remindWay;
    }

    public void setRemindWay(int remindWay) {
        this.remindWay = remindWay;
    }
}
