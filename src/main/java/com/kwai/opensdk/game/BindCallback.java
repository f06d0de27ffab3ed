/*
 * Delivers a GameBindKwaiResponse through onBindResult; switch to the main thread before touching
 * views.
 */
package com.kwai.opensdk.game;

/**
 * Receives the result of a bind authorization; it may be called from a background thread.
 */
public interface BindCallback {
    void onBindResult(GameBindKwaiResponse response);
}
