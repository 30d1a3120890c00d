package com.kwai.opensdk.allin.client.enums;

/**
 * Kinds of user accounts.
 */
public class UserType {

    /**
     * The ways a user can log in (or bind an account).
     */
    public enum Login {
        VISITOR,
        STAND_ALONE,
        PHONE,
        CHANNEL,
        WEIXIN,
        QQ
    }
}
