/*
 * Holds one permission-name constant, KW_SDK_BROADCAST, under the app's package.
 */
package com.my.sytem;

public final class Manifest {
    public static final class permission {
        public static final String KW_SDK_BROADCAST="com.my.sytem.permission.KW_SDK_BROADCAST";
    }
}
