/*
 * Builds URLs from the hosts in ApiHostConfig. The user-centre and authorization pages carry their
 * values as query parameters, while the switch, bind and redirect addresses are fixed paths. Query
 * values pass through Uri.Builder, which percent-encodes them.
 */
package com.kwai.opensdk.common;

import android.content.Context;
import android.net.Uri;

/**
 * URLs of the account SDK's web pages, and the prefixes of the navigations that the SDK takes over
 * from them.
 */
public class WebUrlBuilder {

    /**
     * Gives "true" or "false", the text sent as hasChange.
     */
    public static String formatHasChange(boolean hasChange) {
        return String.valueOf(hasChange);
    }

    public static String buildUserCenterUrl(String appId, String gameId, String gameToken, String hasChange) {
        // Each value is percent-encoded, so a token with reserved characters arrives intact;
        // parameters appear in the order they are appended.
        return Uri.parse(ApiHostConfig.getGameHost() + "/game/web/app/user/center").buildUpon()
                .appendQueryParameter("app_id", appId)
                .appendQueryParameter("game_id", gameId)
                .appendQueryParameter("game_token", gameToken)
                .appendQueryParameter("hasChange", hasChange)
                .build().toString();
    }

    /**
     * The user centre navigates here to switch account.
     */
    public static String getSwitchAccountUrl() {
        return ApiHostConfig.getGameHost() + "/game/web/app/user/switch";
    }

    /**
     * The user centre navigates here to bind the guest account.
     */
    public static String getBindUrl() {
        return ApiHostConfig.getGameHost() + "/game/web/app/user/bind";
    }

    /**
     * Where the authorization page sends the browser back with the code.
     */
    public static String getLoginRedirectUrl(Context context) {
        // The package name makes the path specific to each app; for example, package
        // com.example.game gives the base URL plus "/oauth2/redirect/com.example.game".
        return ApiHostConfig.getBaseUrl() + "/oauth2/redirect/" + context.getPackageName();
    }

    public static String buildAuthUrl(String appId, String responseType, String state, String scope, Context context) {
        // redirect_uri is built from the same base URL, so both change together when the host is
        // replaced.
        return Uri.parse(ApiHostConfig.getBaseUrl() + "/oauth2/authorize").buildUpon()
                .appendQueryParameter("app_id", appId)
                .appendQueryParameter("response_type", responseType)
                .appendQueryParameter("state", state)
                .appendQueryParameter("scope", scope)
                .appendQueryParameter("redirect_uri", getLoginRedirectUrl(context))
                .build().toString();
    }
}
