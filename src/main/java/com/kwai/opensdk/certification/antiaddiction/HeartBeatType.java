/*
 * Maps each heartbeat reason to a fixed integer, 1 for foreground and 2 for background, which
 * getValue returns.
 */
package com.kwai.opensdk.certification.antiaddiction;

/**
 * Why a heartbeat is sent: the app came to the foreground or went to the background. The value is
 * sent as the "type" query parameter.
 */
public enum HeartBeatType {
    FOR_FRONT(1),
    FOR_BACKEND(2);

    private final int value;

    HeartBeatType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
