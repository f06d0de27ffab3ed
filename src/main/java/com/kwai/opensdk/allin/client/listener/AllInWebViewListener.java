/*
 * Each callback gets the client it concerns, so one listener can serve several web views.
 */
package com.kwai.opensdk.allin.client.listener;

import com.kwai.opensdk.allin.client.AllInWebViewClient;
import com.kwai.opensdk.allin.client.enums.AllInWebViewShareOption;

/**
 * The game's listener of a web view. As a listener of AllInWebViewClient.bridgeMap it also hears
 * the page's calls of the JS interface registered under that name, through onResult.
 */
public interface AllInWebViewListener extends AllInWebViewJSBridgeCallListener {

    void didStartLoad(AllInWebViewClient client);

    void didFinishLoad(AllInWebViewClient client);

    /**
     * Called with the option the user picked, one of the shareValue bits.
     */
    void didClickWebViewShareOption(AllInWebViewClient client, AllInWebViewShareOption option);

    boolean shouldDenyRequest(AllInWebViewClient client, String url);
}
