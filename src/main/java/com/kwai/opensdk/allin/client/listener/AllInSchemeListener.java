/*
 * Receives a parsed scheme link as its query parameters, path and host.
 */
package com.kwai.opensdk.allin.client.listener;

import java.util.Map;

public interface AllInSchemeListener {

    void onResult(Map<String, String> parameters, String path, String schemeHost);
}
