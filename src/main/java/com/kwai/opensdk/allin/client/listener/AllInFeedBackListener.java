package com.kwai.opensdk.allin.client.listener;

/**
 * Told whether the user's feedback has new replies.
 */
public interface AllInFeedBackListener {
    void onNewReplyChange(boolean hasNewReply);
}
