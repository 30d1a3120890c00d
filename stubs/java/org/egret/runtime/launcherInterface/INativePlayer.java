package org.egret.runtime.launcherInterface;

/**
 * Stand-in for the Egret runtime's native player interface (the game engine can't be had here):
 * only the callback type through which the game page calls the app.
 */
public interface INativePlayer {

    /** A native function the game page can call by name with one string message. */
    interface INativeInterface {
        void callback(String message);
    }
}
