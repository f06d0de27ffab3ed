/*
 * Tells the game whether an account bind succeeded, or why it failed.
 */
package com.kwai.opensdk;

/**
 * The game's bind result listener. Calls arrive on the main thread.
 */
public interface IBindListener {
    void onSuccess();

    void onFail(int code, String msg);
}
