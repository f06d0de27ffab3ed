/*
 * A single shared instance whose sync call takes a context and the server time and ignores both.
 */
package com.kwai.opensdk.common;

import android.content.Context;

/**
 * The server clock, from the "ts" (ms) of server answers. Nothing in the SDK reads it back, so it
 * is not kept.
 */
public class ServerTime {

    private static final ServerTime instance = new ServerTime();

    public static ServerTime getInstance() {
        return instance;
    }

    public void syncServerTime(Context context, long ts) {
    }
}
