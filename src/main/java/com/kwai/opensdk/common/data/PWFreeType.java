/*
 * Each carrier maps to a fixed code, 1 or 2, which getValue returns.
 */
package com.kwai.opensdk.common.data;

/**
 * Carriers that offer one-tap ("password free") login. The value is the carrier code sent to the
 * server and in events.
 */
public enum PWFreeType {
    CMCC(1),
    CUCC(2);

    private final int value;

    PWFreeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
