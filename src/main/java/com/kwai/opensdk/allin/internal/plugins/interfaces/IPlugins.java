package com.kwai.opensdk.allin.internal.plugins.interfaces;

/**
 * The SDK's own bridge to a channel plugin kind (user, pay): initialised once, and asked whether
 * the channel supports a method.
 */
public interface IPlugins {
    void init();

    boolean isSupport(String method);
}
