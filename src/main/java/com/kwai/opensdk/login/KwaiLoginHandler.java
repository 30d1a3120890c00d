package com.kwai.opensdk.login;

/**
 * Receives the result of a login started by a login page (app, guest, auth code).
 */
public interface KwaiLoginHandler {
    void onLoginResponse(LoginResult loginResult);
}
