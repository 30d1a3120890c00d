/*
 * Callback pair that ends a payment: finish carries the paid result, and onError carries a code
 * and a message.
 */
package com.kwai.opensdk.allin.client.listener;

import com.kwai.opensdk.allin.client.model.PayResultModel;

/**
 * Result of a payment.
 */
public interface AllInPayListener {
    void finish(PayResultModel model);

    void onError(int code, String msg);
}
