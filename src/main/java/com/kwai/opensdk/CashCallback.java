/*
 * Passes each withdrawal outcome, unchanged, to every cash listener registered with
 * KwaiAPIFactory, so one SDK callback reaches any number of client listeners.
 */
package com.kwai.opensdk;

import com.kwai.opensdk.pay.ICashListener;

/**
 * Hands a withdrawal's outcome to the client's cash listeners.
 */
class CashCallback implements ICashListener {

    @Override
    public void onWithdrawSuccess(String withDrawId) {
        // Loops over a CopyOnWriteArrayList, so a listener may unregister itself mid-loop.
        for (ICashListener listener : KwaiAPIFactory.getCashListeners()) {
            listener.onWithdrawSuccess(withDrawId);
        }
    }

    @Override
    public void onWithdrawFailure(int errorCode, String errorMsg) {
        for (ICashListener listener : KwaiAPIFactory.getCashListeners()) {
            listener.onWithdrawFailure(errorCode, errorMsg);
        }
    }

    @Override
    public void onWithdrawCancel(String withDrawId) {
        for (ICashListener listener : KwaiAPIFactory.getCashListeners()) {
            listener.onWithdrawCancel(withDrawId);
        }
    }
}
