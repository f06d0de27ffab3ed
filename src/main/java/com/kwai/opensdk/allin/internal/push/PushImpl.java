/*
 * A push stub: registration always answers failure with an empty token on the main thread, and
 * reporting the token does nothing.
 */
package com.kwai.opensdk.allin.internal.push;

import com.kwai.opensdk.allin.client.listener.AllInPushListener;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;

/**
 * Push registration. No push vendor is bundled, so registering reports failure with code 1004
 * (not supported), and there is never a token to upload.
 */
public class PushImpl {

    private static final int CODE_NOT_SUPPORT = 1004;

    public static void registerPush(final AllInPushListener listener) {
        // A null listener gets nothing, not even a posted task.
        if (listener == null) {
            return;
        }
        // The callback is posted even when registerPush is called on the main thread, so the
        // listener never runs inside registerPush itself.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                listener.onRegisterResult("", false, CODE_NOT_SUPPORT);
            }
        });
    }

    /**
     * Called after each login to upload the push token; without a vendor there is none.
     */
    public static void reportToken() {
    }
}
