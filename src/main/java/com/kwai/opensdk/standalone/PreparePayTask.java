/*
 * Background step that fills the environment-dependent fields of a PayModel and then posts
 * DoPayRunnable to the main thread.
 */
package com.kwai.opensdk.standalone;

import android.text.TextUtils;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

final class PreparePayTask implements Runnable {


    final PayModel payModel;
    final PayListener listener;

    PreparePayTask(PayModel payModel, PayListener listener) {
        this.payModel = payModel;
        this.listener = listener;
    }

    @Override
    public void run() {

        // An empty URL, or one not starting with the lowercase prefix https, is replaced by the
        // fixed default. For example, an http URL is replaced, and the check is case-sensitive.
        if (TextUtils.isEmpty(payModel.getPayNotifyUrl()) || !payModel.getPayNotifyUrl().startsWith("https")) {
            payModel.setPayNotifyUrl("https://pay.example/rest/n/pay/notify/allin");
        }
        payModel.setChannel(AllInSDKClient.getChannel());
        payModel.setAppID(DataUtil.getAppId());
        // These fields must be set before doPay, because its signature includes notify_url and
        // user_ip.
        payModel.setUserIp(PayManager.getUserIp());

        PayManager.mainHandler.post(new DoPayRunnable(this));

    }

}
