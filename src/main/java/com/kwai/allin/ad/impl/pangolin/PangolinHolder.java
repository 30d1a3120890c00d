package com.kwai.allin.ad.impl.pangolin;

/**
 * Shared state of this channel's holders: the call origin and scene of the request they serve.
 */
public class PangolinHolder {

    protected int callFrom;
    protected String scene;
    protected boolean skipThird;

    public boolean getSkipThird() {
        return skipThird;
    }

    public void setSikpThird(boolean skipThird) {
        this.skipThird = skipThird;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getScene() {
        return scene;
    }

    public void setCallFrom(int call) {
        this.callFrom = call;
    }

    public int getCallFrom() {
        return callFrom;
    }
}
