/*
 * Holds one certification query result: a code, which is 1 when the server answered with result 1,
 * an optional message, and certified and adult flags that default to false.
 */
package com.kwai.opensdk.certification;

/**
 * 游戏实名认证结果
 */

public class CertificationResult {
    public int code;
    public String message;
    public boolean certificated;
    public boolean adult;

    public boolean isCertificated() {
        return certificated;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns the same flag as isCertificated; passing depends only on certification, not on
     * adult.
     */
    public boolean isPassed(){
        return certificated;
    }

    public void setCertificated(boolean certificated) {
        this.certificated = certificated;
    }

    public boolean isAdult() {
        return adult;
    }

    public void setAdult(boolean adult) {
        this.adult = adult;
    }
}
