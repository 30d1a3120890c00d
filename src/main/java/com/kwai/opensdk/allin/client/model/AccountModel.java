/*
 * Plain holder for the account that AllInUserListener's onSuccess and onSwitchAccount receive.
 * Every field starts as null or false until its setter is called, and the setters store values
 * without any checks.
 */
package com.kwai.opensdk.allin.client.model;

/**
 * The logged-in account: the SDK's user id and token, the token's signature, and whether the
 * user is new.
 */
public class AccountModel {
    private String sdkUserId;
    private String sdkToken;
    private String sdkTokenSign;
    /**
     * False by default, so an account built without calling setNewUser reads as a returning user.
     */
    private boolean newUser;
    /**
     * Free-form extra text kept alongside the account; nothing in this class parses it.
     */
    private String extension;

    public String getSdkUserId() {
        return sdkUserId;
    }

    public void setSdkUserId(String sdkUserId) {
        this.sdkUserId = sdkUserId;
    }

    public String getSdkToken() {
        return sdkToken;
    }

    public void setSdkToken(String sdkToken) {
        this.sdkToken = sdkToken;
    }

    public String getSdkTokenSign() {
        return sdkTokenSign;
    }

    public void setSdkTokenSign(String sdkTokenSign) {
        this.sdkTokenSign = sdkTokenSign;
    }

    public boolean isNewUser() {
        return newUser;
    }

    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
