/*
 * Receives AllInSDKClient's callback for one order and bridges it to the caller's PayListener. A
 * finish is not passed on directly: it starts server-side order verification on a background
 * thread. An error is forwarded unchanged to the main thread, or dropped when there is no
 * listener.
 */
package com.kwai.opensdk.standalone;

import android.os.AsyncTask;

import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.client.model.PayResultModel;

final class PayCallbackListener implements AllInPayListener {

    final PayModel payModel;
    final PayListener listener;

    PayCallbackListener(PayModel payModel, PayListener listener) {
        this.payModel = payModel;
        this.listener = listener;
    }

    @Override
    public void finish(final PayResultModel resultModel) {
        // The order id comes from the PayModel, not from the result model.
        final String orderId = payModel.getOrderId();

        AsyncTask.execute(new VerifyOrderTask(this, orderId, resultModel));


    }

    @Override
    public void onError(final int code, final String message) {
        if (listener != null) {
            PayManager.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(code, message);
                }
            });
        }
    }
}
