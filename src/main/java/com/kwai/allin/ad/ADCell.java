package com.kwai.allin.ad;

import java.util.Map;

/**
 * One load request: slot, ad type, call origin, channel, listener and extra params.
 */
public class ADCell {
    public String slotId;
    public String channel;
    public int type;
    public int callFrom;
    public OnADListener listener;
    public Map<String, Object> params;

    @Override
    public String toString() {
        return "ADCell{" + channel + "/" + slotId + " type:" + type + " from:" + callFrom + "}";
    }
}
