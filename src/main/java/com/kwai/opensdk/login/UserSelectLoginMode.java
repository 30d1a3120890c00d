package com.kwai.opensdk.login;

/**
 * The login area the user looks at on the chooser.
 */
public enum UserSelectLoginMode {
    KWAI_LOGIN, PHONE_NUM_LOGIN, QUICK_LOGIN
}
