/*
 * Holds the current login and pay trace ids as random UUID strings. The click and pay-call getters
 * replace an id and the plain getters only read it, all under the instance lock.
 */
package com.kwai.opensdk.allin.internal.manager;

import java.util.UUID;

/**
 * Trace ids that tie the events of one login or one pay together. A login click starts a new
 * login trace, and the game's pay call starts a new pay trace.
 */
public class TraceManager {

    private static final TraceManager sInstance = new TraceManager();

    /**
     * Both ids are set when the instance is built, so the plain getters never return null, even
     * before any click or pay call.
     */
    private String loginTraceId = newId();
    private String payTraceId = newId();

    public static TraceManager getInstance() {
        return sInstance;
    }

    public synchronized String getClickTraceId() {
        loginTraceId = newId();
        return loginTraceId;
    }

    public synchronized String getLoginTraceId() {
        return loginTraceId;
    }

    public synchronized String getPayCallTraceId() {
        payTraceId = newId();
        return payTraceId;
    }

    public synchronized String getPayTraceId() {
        return payTraceId;
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }
}
