/*
 * Gives the base URLs that the account requests use, each passed through Constant.host, which may
 * replace it with a configured host; the base URL and the game host share one default.
 */
package com.kwai.opensdk.common;

import com.kwai.opensdk.allin.internal.utils.Constant;

/**
 * Hosts of the account SDK's servers: scheme and host, without a trailing "/". The developer-config
 * key allin_server_host, when set, replaces all of them.
 */
public class ApiHostConfig {

    private static final String HOST_OPEN = "https://open.vendor.example";
    private static final String HOST_PASS = "https://id.vendor.example";

    public static String getBaseUrl() {
        return Constant.host(HOST_OPEN);
    }

    public static String getGameHost() {
        return Constant.host(HOST_OPEN);
    }

    public static String getPassHost() {
        return Constant.host(HOST_PASS);
    }
}
