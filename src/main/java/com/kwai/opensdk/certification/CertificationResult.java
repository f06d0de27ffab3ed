/*
 * Holds one certification query outcome: a status code (1 on success, negative codes set by
 * CertificationManager for local failures), an optional message, and the certificated and adult
 * flags; isCertified and isCertificated both read the same field.
 */
package com.kwai.opensdk.certification;

/**
 * 实名认证结果类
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

    public boolean isCertified() {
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
