/*
 * Delivers a LiveInfo through handleGrantResult; switch to the main thread before touching views.
 */
package com.kwai.opensdk.live;

/**
 * Receives the result of a live or watch-live grant; it may be called from a background thread.
 */
public interface LiveHandler {
    void handleGrantResult(LiveInfo result);
}
