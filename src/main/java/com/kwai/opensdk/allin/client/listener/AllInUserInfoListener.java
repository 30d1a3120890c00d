package com.kwai.opensdk.allin.client.listener;

import com.kwai.opensdk.allin.client.model.User;

/**
 * Result of a user info query.
 */
public interface AllInUserInfoListener {
    void onResult(User user);
}
