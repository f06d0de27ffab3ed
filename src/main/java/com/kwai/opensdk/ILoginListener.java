/*
 * Gets the GameToken after login or account switch, or a failure code and message.
 */
package com.kwai.opensdk;

import com.kwai.opensdk.common.data.GameToken;

/**
 * The game's login result listener. Calls arrive on the main thread.
 */
public interface ILoginListener {
    void onSuccess(GameToken gameToken);

    void onSwitchAccount(GameToken gameToken);

    void onFail(int code, String msg);
}
