/*
 * Callbacks that PayRequest.notifySuccess and notifyFail deliver to every registered pay listener.
 */
package com.kwai.opensdk.pay;

/**
 * The game's pay result listener. Calls arrive on the main thread.
 */
public interface IPayListener {
    /**
     * @param result the pay server's order data (JSON)
     */
    void onSuccess(String result);

    void onFail(int code, String msg);
}
