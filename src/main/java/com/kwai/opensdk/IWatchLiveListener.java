/*
 * Gets the LiveInfo when a watch-live request succeeds, else a code and message.
 */
package com.kwai.opensdk;

import com.kwai.opensdk.live.LiveInfo;

/**
 * The game's watch-live permission listener. Calls arrive on the main thread.
 */
public interface IWatchLiveListener {
    void onSuccess(LiveInfo info);

    void onFail(int code, String message);
}
