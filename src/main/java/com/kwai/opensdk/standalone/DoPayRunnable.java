/*
 * Main-thread step posted by PreparePayTask that hands the prepared model and listener to
 * PayManager.doPay.
 */
package com.kwai.opensdk.standalone;

class DoPayRunnable implements Runnable {
    final PreparePayTask preparePayTask;

    DoPayRunnable(PreparePayTask preparePayTask) {
        this.preparePayTask = preparePayTask;
    }

    @Override
    public void run() {
        PayManager.doPay(preparePayTask.payModel, preparePayTask.listener);
    }
}
