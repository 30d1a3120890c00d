package com.kwai.opensdk.allin.client.enums;

/**
 * Login state of the current user.
 */
public enum LoginStatusType {
    NONE_LOGIN,
    LOGINING,
    LOGIN_SUCCESSED
}
