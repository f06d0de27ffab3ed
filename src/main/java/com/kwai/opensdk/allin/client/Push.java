/*
 * Thin entry point that hands push registration to PushImpl.
 */
package com.kwai.opensdk.allin.client;

import com.kwai.opensdk.allin.client.listener.AllInPushListener;
import com.kwai.opensdk.allin.internal.push.PushImpl;

/**
 * Has only static members, and no instance holds any state.
 */
public class Push {

    /**
     * Registers for remote push; results and messages reach the listener on the main thread.
     */
    public static void registerPush(AllInPushListener listener) {
        PushImpl.registerPush(listener);
    }
}
