package com.kwai.allin.ad;

/**
 * Listener of video ads: adds the completion of the video.
 */
public abstract class OnADVideoListener extends OnADListener {

    public void onAdDidCompletion(String slotId, int type, int callFrom, String channel, int code, String msg) {
        onAdCompletion(channel, code, msg);
    }

    public abstract void onAdCompletion(String channel, int code, String msg);
}
