package com.kwai.opensdk.bind;

/**
 * Receives the result of binding the game account to the authorized account.
 */
public interface BindCallback {
    void onBindResult(GameBindKwaiResponse response);
}
