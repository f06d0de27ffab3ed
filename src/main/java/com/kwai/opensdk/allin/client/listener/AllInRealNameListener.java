/*
 * Real-name outcomes: done, a query answer as JSON text, or an error.
 */
package com.kwai.opensdk.allin.client.listener;

public interface AllInRealNameListener {

    void onSuccess();

    void onQueryResult(String resultJson);

    void onError(int code, String msg);
}
