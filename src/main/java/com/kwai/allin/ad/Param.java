/*
 * One channel's app id and name, its slot ids per ad type and its banner placement; getSlotId maps
 * a numeric ad type to the slot id for it. ADApi groups these by channel before passing them to
 * the config manager.
 */
package com.kwai.allin.ad;

/**
 * A channel's app id and its slot ids per ad type.
 */
public class Param {
    /**
     * appId, appName and channel are public fields as well as constructor arguments, so they can
     * change after construction.
     */
    public String appId;
    public String appName;
    public String channel;
    private String rewardVideoId;
    private String bannerId;
    private String interactId;
    private String videoId;
    private Position bannerPosition;

    public Param() {
    }

    public Param(String appId, String appName, String channel) {
        this.appId = appId;
        this.appName = appName;
        this.channel = channel;
    }

    public String getAppId() {
        return appId;
    }

    public String getChannel() {
        return channel;
    }

    public String getRewardVideoId() {
        return rewardVideoId;
    }

    public void setRewardVideoId(String rewardVideoId) {
        this.rewardVideoId = rewardVideoId;
    }

    public String getBannerId() {
        return bannerId;
    }

    public void setBannerId(String bannerId) {
        this.bannerId = bannerId;
    }

    public String getInteractId() {
        return interactId;
    }

    public void setInteractId(String interactId) {
        this.interactId = interactId;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public Position getBannerPosition() {
        return bannerPosition;
    }

    public void setBannerPosition(Position bannerPosition) {
        this.bannerPosition = bannerPosition;
    }

    /** The slot id of an ad type: 0 banner, 1 interaction, 2 video, 3 reward video, else null. */
    public String getSlotId(int adType) {
        // An unset slot gives null just as an unknown type does, e.g. getSlotId(3) before
        // setRewardVideoId is null; callers can't tell the two apart.
        switch (adType) {
            case 0:
                return bannerId;
            case 1:
                return interactId;
            case 2:
                return videoId;
            case 3:
                return rewardVideoId;
            default:
                return null;
        }
    }
}
