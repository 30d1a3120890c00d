package com.kwai.opensdk.allin.client.listener;

/**
 * Told how an exit request ended; code 4001 means the channel showed no exit UI and the game
 * handles the exit itself.
 */
public interface AllInExitListener {
    void onExit(int code);
}
