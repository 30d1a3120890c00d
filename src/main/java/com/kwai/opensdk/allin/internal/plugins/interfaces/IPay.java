package com.kwai.opensdk.allin.internal.plugins.interfaces;

import com.kwai.opensdk.allin.client.model.PayModel;

import java.util.Map;

/**
 * The channel's pay plugin: pays an order the SDK created, and gives extra data the order request
 * carries for the channel.
 */
public interface IPay {
    boolean isMethodSupport(String methodName);

    void pay(PayModel payModel);

    Map<String, String> getExtraData();
}
