/*
 * Abstract base of ad listeners. The onAdDid* entry points take the channel-side details (ad type,
 * call origin, channel, slot) and forward to the abstract onAd* callbacks the game implements,
 * dropping type and origin. Only onAdDidShow does more: it reports a show event with the request's
 * seq and position before calling onAdShow. The fields carry per-request context set through the
 * setters.
 */
package com.kwai.allin.ad;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the ad listeners. Channel holders call the onAdDid* methods with the ad type and call
 * origin; each forwards to the scene method the game implements. It also carries the request's
 * seq, position, scene and start time for the statistics.
 */
public abstract class OnADListener {

    /**
     * These start as empty strings, so events from a listener never given setSeq or setPosition
     * carry empty values, not null.
     */
    protected String seq = "";
    protected String position = "";
    protected String scene = "";
    /**
     * No method here writes it, so it stays 0 unless code outside this class sets it.
     */
    protected long startTimestamp;
    protected boolean loadHasTimeOut;
    protected boolean needSwitchChannelRequest;

    public void onAdDidLoad(int type, int callFrom, String channel, String slotId, int code, String msg, ADHandler handler) {
        onAdLoad(channel, slotId, code, msg, handler);
    }

    public void onAdDidShow(int type, int callFrom, String channel, String slotId) {
        // The keys match those Statistics.base uses, so show events line up with the other ad
        // events.
        Map<String, String> map = new HashMap<>();
        map.put("ad_type", String.valueOf(type));
        map.put("ad_product", channel);
        map.put("ad_slot", slotId);
        map.put("ad_source", String.valueOf(callFrom));
        map.put("seq", getSeq());
        map.put("position", getPosition());
        Statistics.report("allin_sdk_ad_show", map);
        onAdShow(channel, slotId);
    }

    public void onAdDidClick(int type, int callFrom, String channel, String slotId) {
        onAdClick(channel, slotId);
    }

    public void onAdDidClose(int type, int callFrom, String channel, String slotId) {
        onAdClose(channel, slotId);
    }

    public abstract void onAdLoad(String channel, String slotId, int code, String msg, ADHandler handler);

    public abstract void onAdShow(String channel, String slotId);

    public abstract void onAdClick(String channel, String slotId);

    public abstract void onAdClose(String channel, String slotId);

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }
}
