package com.kwai.opensdk.allin.client.enums;

/**
 * Share targets a web view page may offer. Each has one bit; a web view's share mask
 * ({@code AllInWebViewConfig.shareValue}) is the OR of the options it offers.
 */
public enum AllInWebViewShareOption {
    Kwai(1),
    WeChat(1 << 1),
    WeChatMoments(1 << 2),
    QQ(1 << 3),
    QZone(1 << 4);

    private final int value;

    AllInWebViewShareOption(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
