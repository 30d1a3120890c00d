package com.kuaishou.android.security.ku.klog;

import com.kuaishou.android.security.ku.KSException;

/**
 * Stand-in for the security SDK's logger callback (spellings as the app implements them).
 */
public interface KSecuritySdkILog {
    void report(String key, String value);

    void onSeucrityError(KSException e);

    void onSecuriySuccess();
}
