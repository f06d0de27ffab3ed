/*
 * Receives the LiveInfo when a live request succeeds, or a code and message.
 */
package com.kwai.opensdk;

import com.kwai.opensdk.live.LiveInfo;

/**
 * The game's live (anchor) permission listener. Calls arrive on the main thread.
 */
public interface ILiveListener {
    void onSuccess(LiveInfo info);

    void onFail(int code, String message);
}
