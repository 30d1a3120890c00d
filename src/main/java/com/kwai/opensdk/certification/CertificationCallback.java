package com.kwai.opensdk.certification;

/**
 * The outcome of a real-name certification.
 */
public interface CertificationCallback {

    void onCertificationSuccess();

    void onCertificationFailure(int code, String msg);
}
