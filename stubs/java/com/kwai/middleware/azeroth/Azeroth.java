package com.kwai.middleware.azeroth;

import com.kwai.middleware.azeroth.configs.InitParams;

/**
 * Stand-in for the middleware SDK's entry point. It keeps the init parameters and answers the
 * debug flag from them; it starts no service of its own.
 */
public class Azeroth {
    private static final Azeroth INSTANCE = new Azeroth();
    private volatile InitParams params;

    public static Azeroth get() {
        return INSTANCE;
    }

    public Azeroth init(InitParams params) {
        this.params = params;
        return this;
    }

    public boolean isDebugMode() {
        InitParams p = params;
        return p != null && p.getCommonParams() != null && p.getCommonParams().isDebugMode();
    }
}
