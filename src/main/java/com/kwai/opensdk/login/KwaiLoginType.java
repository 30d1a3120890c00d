package com.kwai.opensdk.login;

/**
 * How to log in. The ordinal travels in intents (EXTRA_CODE_LOGIN_V2_TYPE).
 */
public enum KwaiLoginType {
    APP, H5, QQ, WEIXIN, VISITOR, STAND_ALONE, REFRESH
}
