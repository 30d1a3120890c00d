package com.kwai.opensdk.pay;

/**
 * What a pay needs: the server order.
 */
public class PayParams {
    public PayOrder mOrder;
}
