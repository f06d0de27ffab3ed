/*
 * Receives the result of a real-name check; a failure carries a code and a message.
 */
package com.kwai.opensdk.certification;

/**
 * Outcome of a real-name certification.
 */
public interface CertificationCallback {
    void onCertificationSuccess();

    void onCertificationFailure(int code, String message);
}
