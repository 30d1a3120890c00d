package com.kuaishou.android.security.ku;

/**
 * Stand-in for the security SDK's error type.
 */
public class KSException extends Exception {
    public KSException(String message) {
        super(message);
    }
}
