package com.kwai.opensdk.allin.client.listener;

public interface AllInWebViewJSBridgeCallListener {

    /**
     * @param result the page function's answer, or "FAIL" when no page is open
     */
    void onResult(String result);
}
