/*
 * Delivers the verified outcome to the caller's listener on the main thread. On success it passes
 * the SDK result model, and otherwise it reports error 3002.
 */
package com.kwai.opensdk.standalone;

import com.kwai.opensdk.allin.internal.log.Flog;

class NotifyResultRunnable implements Runnable {
    final boolean success;
    final VerifyOrderTask verifyOrderTask;

    NotifyResultRunnable(VerifyOrderTask verifyOrderTask, final boolean success) {
        this.verifyOrderTask = verifyOrderTask;
        this.success = success;
    }

    @Override
    public void run() {
        if (success) {
            Flog.v("testData", "支付完成,准备回调");
            // The listener is dereferenced without a check, because VerifyOrderTask posts this
            // only when the listener is non-null.
            verifyOrderTask.payCallbackListener.listener.finish(verifyOrderTask.resultModel);
        } else {

            verifyOrderTask.payCallbackListener.listener.onError(3002, "支付失败");
        }


    }
}
