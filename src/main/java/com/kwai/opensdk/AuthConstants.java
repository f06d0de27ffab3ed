/*
 * Fixed values for building authorization requests to the Kwai app: the requested scope, the live
 * and watch-live app ids, and the state, type and transaction tags. The getters return the private
 * constants unchanged.
 */
package com.kwai.opensdk;

/**
 * Parameters of the authorization requests sent to the Kwai app.
 */
public class AuthConstants {
    private static final String SCOPE = "user_info";
    private static final String LIVE_APP_ID = "ks_game_live";
    private static final String WATCH_LIVE_APP_ID = "ks_game_watch_live";

    /**
     * The state is the same fixed string on every request.
     */
    public static final String STATE = "1234";
    public static final String REQUEST_TYPE = "code";
    /**
     * TRANSACTION and LOGIN_PARAM hold the same string.
     */
    public static final String TRANSACTION = "kwai.login";
    public static final String LOGIN_PARAM = "kwai.login";

    public static String getScope() {
        return SCOPE;
    }

    /**
     * No default scope is configured, so a stored token without a scope keeps its grant.
     */
    public static String getDefaultScope() {
        return "";
    }

    public static String getLiveAppId() {
        return LIVE_APP_ID;
    }

    public static String getWatchLiveAppId() {
        return WATCH_LIVE_APP_ID;
    }
}
