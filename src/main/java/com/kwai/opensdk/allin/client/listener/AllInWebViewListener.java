package com.kwai.opensdk.allin.client.listener;

import com.kwai.opensdk.allin.client.AllInWebViewClient;
import com.kwai.opensdk.allin.client.enums.AllInWebViewShareOption;

public interface AllInWebViewListener {

    void didStartLoad(AllInWebViewClient client);

    void didFinishLoad(AllInWebViewClient client);

    void didClickWebViewShareOption(AllInWebViewClient client, AllInWebViewShareOption option);

    boolean shouldDenyRequest(AllInWebViewClient client, String url);

    void didClose(AllInWebViewClient client);

    /**
     * The page called the JS interface registered under name; the answer goes back through callback.
     */
    void didReceiveJSBridgeCall(AllInWebViewClient client, String name, String data, AllInWebViewJSBridgeCallListener callback);
}
