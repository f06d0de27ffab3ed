/*
 * Maps web view orientations to int codes and back.
 */
package com.kwai.opensdk.allin.client.enums;

public enum AllInWebViewOrientation {
    Default(0),
    Portrait(1),
    Landscape(2);

    /**
     * The code that getValue returns and that valueInstance matches.
     */
    private final int value;

    AllInWebViewOrientation(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown values give Default, which keeps the activity's orientation.
     */
    public static AllInWebViewOrientation valueInstance(int value) {
        // Linear search over three values; e.g. 2 gives Landscape, and 7 or -1 gives Default.
        for (AllInWebViewOrientation orientation : values()) {
            if (orientation.value == value) {
                return orientation;
            }
        }
        return Default;
    }
}
