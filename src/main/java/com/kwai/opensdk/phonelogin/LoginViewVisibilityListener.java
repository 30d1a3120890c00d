/*
 * Start and end callbacks around the views a phone login shows.
 */
package com.kwai.opensdk.phonelogin;

public interface LoginViewVisibilityListener {

    void onLoginStart();

    void onLoginEnd();

}
