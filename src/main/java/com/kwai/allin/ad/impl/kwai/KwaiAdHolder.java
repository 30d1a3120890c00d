/*
 * Base state shared by the Kwai ad holders: the request origin (callFrom), scene, slot id and a
 * skip flag, exposed through plain getters and setters.
 */
package com.kwai.allin.ad.impl.kwai;

public class KwaiAdHolder {

    protected int callFrom;
    protected String scene;
    /**
     * Has no setter here; subclasses assign it in their constructors.
     */
    protected String slotId;
    protected boolean skipThird;

    public boolean getSkipThird() {
        return skipThird;
    }

    public void setSkipThird(boolean skipThird){
        this.skipThird = skipThird;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getScene() {
        return scene;
    }

    public String getSlotId() {
        return slotId;
    }

    public void setCallFrom(int call) {
        this.callFrom = call;
    }

    public int getCallFrom() {
        return callFrom;
    }
}
