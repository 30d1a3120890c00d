package com.kwai.opensdk.certification.antiaddiction;

/**
 * The outcome of a bind started from an anti-addiction tip.
 */
public interface AntiAddictionListener {

    void onSuccess();

    void onCancel();
}
