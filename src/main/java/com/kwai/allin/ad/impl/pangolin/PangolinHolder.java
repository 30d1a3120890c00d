package com.kwai.allin.ad.impl.pangolin;

/**
 * Shared state of this channel's holders: the call origin of the request they serve.
 */
public class PangolinHolder {

    protected int callFrom;

    public void setCallFrom(int call) {
        this.callFrom = call;
    }

    public int getCallFrom() {
        return callFrom;
    }
}
