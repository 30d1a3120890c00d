package com.kwai.opensdk.standalone;

import com.kwai.opensdk.allin.client.model.PayResultModel;

/**
 * The outcome of {@link PayManager#pay}: finish once the order is verified paid, else the error.
 */
public interface PayListener {

    void finish(PayResultModel resultModel);

    void onError(int code, String message);
}
