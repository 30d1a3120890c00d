package com.kwai.opensdk.pay;

import android.app.Activity;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.util.ThreadUtil;
import com.kwai.opensdk.pay.activity.GatewayPayActivity;

/**
 * Starts the pay of a server order: a logged-in user and a complete order go to the gateway page,
 * anything else fails at once. The outcome reaches the registered pay listeners on the main
 * thread.
 */
public class PayTask {
    public static final String ERROR_NOT_LOGIN = "-100";
    public static final String ERROR_PARAMS = "-1001";
    public static final String ERROR_NETWORK = "-1000";
    /** The gateway holds the order as not paid. */
    public static final String ERROR_NOT_PAID = "-1";

    private final PayParams params;

    public PayTask(PayParams params) {
        this.params = params;
    }

    public void startPay(boolean isLogin, Activity activity) {
        if (!isLogin) {
            notifyFailure(ERROR_NOT_LOGIN, "not login", "");
        } else if (activity == null || params == null || params.mOrder == null || !params.mOrder.isValid()) {
            notifyFailure(ERROR_PARAMS, "pay params invalid", "");
        } else {
            GatewayPayActivity.start(activity, params.mOrder);
        }
    }

    public static void notifySuccess(final String provider, final String order) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                for (IPayListener listener : KwaiAPIFactory.getPayListeners()) {
                    listener.onCallPayClientSuccess(provider, order);
                }
            }
        });
    }

    public static void notifyFailure(final String code, final String msg, final String provider) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                for (IPayListener listener : KwaiAPIFactory.getPayListeners()) {
                    listener.onPayFailure(code, msg, provider);
                }
            }
        });
    }
}
