package com.kuaishou.android.security;

import android.content.Context;
import android.text.TextUtils;

import com.kuaishou.android.security.adapter.common.KSecurityContext;
import com.kuaishou.android.security.ku.KSException;
import com.kuaishou.android.security.ku.klog.KSecuritySdkILog;

/**
 * Stand-in for the security SDK's entry point (device risk control). It keeps the parameters the
 * app passes and reports success through the given logger; it computes nothing.
 */
public class KSecurity {
    private static volatile KSecurityContext parameterContext;

    /** Checks the parameters, keeps them and reports success (SYNC) to the logger. */
    public static void Initialize(Context context, String appKey, String secret, String appId, String deviceId,
                                  KSecuritySdkILog logger, KSecurityContext.Mode mode) throws KSException {
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(deviceId)) {
            throw new KSException("invalid parameter");
        }
        parameterContext = new KSecurityContext(context.getApplicationContext() == null ? context : context.getApplicationContext());
        if (logger != null) {
            logger.report("init", appId);
            logger.onSecuriySuccess();
        }
    }

    /** The context of the last Initialize, or null before it. */
    public static KSecurityContext getkSecurityParameterContext() {
        return parameterContext;
    }
}
