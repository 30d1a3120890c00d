package com.kuaishou.android.security.adapter.common;

import android.content.Context;

/**
 * Stand-in for the security SDK's parameter context: what Initialize was given.
 */
public class KSecurityContext {
    public enum Mode { SYNC }

    private final Context context;

    public KSecurityContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
