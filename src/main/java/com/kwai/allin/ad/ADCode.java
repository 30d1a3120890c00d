/*
 * Integer result codes passed to ad listeners; code2msg turns each into a fixed English message. 0
 * means success, and the error codes are in the 100s.
 */
package com.kwai.allin.ad;

/**
 * Result codes handed to the listeners.
 */
public class ADCode {
    public static final int SUCCESS = 0;
    public static final int LOAD_ERROR = 101;
    public static final int NO_POSITION = 102;
    public static final int NO_CHANNEL = 103;
    public static final int SHOW_ERROR = 104;
    public static final int NOT_INIT = 105;
    public static final int LOADING = 106;
    public static final int TIMEOUT = 109;

    /**
     * Any value without a constant here, e.g. 107, gives "unknown error"; Statistics puts these
     * messages into events, so changing one changes reported data.
     */
    public static String code2msg(int code) {
        switch (code) {
            case SUCCESS:
                return "success";
            case LOAD_ERROR:
                return "channel load error";
            case NO_POSITION:
                return "position is not registered";
            case NO_CHANNEL:
                return "no channel for the position";
            case SHOW_ERROR:
                return "show error";
            case NOT_INIT:
                return "channel is not initialised";
            case LOADING:
                return "ad is loading";
            case TIMEOUT:
                return "load time out";
            default:
                return "unknown error";
        }
    }
}
