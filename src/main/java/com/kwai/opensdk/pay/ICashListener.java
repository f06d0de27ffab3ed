/*
 * Callbacks through which CashTask reports an outcome: success with the data JSON, failure with a
 * code and message, or cancel with the offered list.
 */
package com.kwai.opensdk.pay;

/**
 * The game's cash result listener. Calls arrive on the main thread.
 */
public interface ICashListener {
    /**
     * @param result the cash server's data (JSON)
     */
    void onCashSuccess(String result);

    void onCashFailure(int code, String msg);

    /**
     * The user closed the cash list without picking an item.
     */
    void onCashCancel(String result);
}
