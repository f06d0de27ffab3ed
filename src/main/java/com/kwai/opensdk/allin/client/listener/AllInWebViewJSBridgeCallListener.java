package com.kwai.opensdk.allin.client.listener;

public interface AllInWebViewJSBridgeCallListener {

    /**
     * @param result the page's answer or call data, or "FAIL" when no page is open
     */
    void onResult(String result);
}
