package com.kwai.opensdk.common;

import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.GlobalData;

/**
 * Hosts of the account SDK's servers: scheme and host, without a trailing "/". The developer-config
 * key allin_server_host, when set, replaces all of them.
 */
public class ApiHostConfig {

    private static final String HOST_OPEN = "https://open.vendor.example";
    private static final String HOST_PASS = "https://id.vendor.example";

    private static String host(String own) {
        String server = GlobalData.getPropertieByKey("allin_server_host", "");
        return TextUtils.isEmpty(server) ? own : server;
    }

    public static String getBaseUrl() {
        return host(HOST_OPEN);
    }

    public static String getGameHost() {
        return host(HOST_OPEN);
    }

    public static String getPassHost() {
        return host(HOST_PASS);
    }
}
