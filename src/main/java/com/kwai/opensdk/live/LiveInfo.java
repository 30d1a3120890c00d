/*
 * A mutable bean that holds the outcome of a live grant. It is filled through its setters and read
 * through the matching getters. No field is checked or given a default beyond Java's own, so an
 * unset resultCode reads as 0 and unset strings read as null.
 */
package com.kwai.opensdk.live;

/**
 * A live (or watch-live) grant: the result code and message, and on success the live account.
 */
public class LiveInfo {
    /**
     * Stays 0 until setResultCode is called.
     */
    private int resultCode;
    private String errorMsg;
    /**
     * userId through userName describe the live account. When the grant fails they may stay null,
     * and errorMsg is the field to read.
     */
    private String userId;
    /**
     * serviceToken and ssecurity are stored and returned exactly as given; this class does not
     * parse or encode them.
     */
    private String serviceToken;
    private String ssecurity;
    private String userIcon;
    private String userGender;
    private String userName;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getServiceToken() {
        return serviceToken;
    }

    public void setServiceToken(String serviceToken) {
        this.serviceToken = serviceToken;
    }

    public String getSsecurity() {
        return ssecurity;
    }

    public void setSsecurity(String ssecurity) {
        this.ssecurity = ssecurity;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public String getUserGender() {
        return userGender;
    }

    public void setUserGender(String userGender) {
        this.userGender = userGender;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
