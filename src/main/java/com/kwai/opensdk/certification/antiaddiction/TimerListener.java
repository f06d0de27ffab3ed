/*
 * Declares a start/stop pair for timer-like components.
 */
package com.kwai.opensdk.certification.antiaddiction;

public interface TimerListener {

    void start();
    void stop();
}
