package com.kwai.opensdk.common;

import android.content.Context;

/**
 * Offset between the server clock and this device, taken from the "ts" (ms) of server answers.
 */
public class ServerTime {

    private static final ServerTime instance = new ServerTime();

    private volatile long offset;

    public static ServerTime getInstance() {
        return instance;
    }

    /**
     * A ts of 0 or less (missing) keeps the previous offset.
     */
    public void syncServerTime(Context context, long ts) {
        if (ts > 0) {
            offset = ts - System.currentTimeMillis();
        }
    }
}
