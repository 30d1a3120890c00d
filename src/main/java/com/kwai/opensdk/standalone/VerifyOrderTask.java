/*
 * Runs on a background thread after the SDK reports finish. It asks the order service whether the
 * order is paid and posts the outcome to the main thread.
 */
package com.kwai.opensdk.standalone;

import com.kwai.opensdk.allin.client.model.PayResultModel;
import com.kwai.opensdk.allin.internal.log.Flog;

class VerifyOrderTask implements Runnable {
    final PayCallbackListener payCallbackListener;
    final String orderId;
    final PayResultModel resultModel;

    VerifyOrderTask(PayCallbackListener payCallbackListener, String orderId, PayResultModel resultModel) {
        this.payCallbackListener = payCallbackListener;
        this.orderId = orderId;
        this.resultModel = resultModel;
    }

    @Override
    public void run() {
        boolean success = PayManager.checkOrderPaid(orderId);

        // Allows one retry after a one-second pause. Each checkOrderPaid can itself send two
        // requests, so up to four go out in all. An interrupted sleep leaves success false.
        if (!success) {
            try {
                Thread.currentThread().sleep(1000);
                success = PayManager.checkOrderPaid(orderId);
            } catch (Exception e) {
                Flog.e("paymananger", e.getMessage());
            }

        }
        if (payCallbackListener.listener != null) {
            PayManager.mainHandler.post(new NotifyResultRunnable(this, success));
        }

    }
}
