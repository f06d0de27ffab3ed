/*
 * Immutable holder of one carrier's one-tap credentials, set once in the constructor and read
 * through getters.
 */
package com.kwai.opensdk.common.data;

import android.text.TextUtils;

/**
 * Credentials of one carrier's one-tap login: the app id and key given by the carrier, and the
 * app id that the passport server knows the game by.
 */
public class PWFreeParam {
    private final String appId;
    private final String appKey;
    private final String passportAppId;

    public PWFreeParam(String appId, String appKey, String passportAppId) {
        this.appId = appId;
        this.appKey = appKey;
        this.passportAppId = passportAppId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getPassportAPPID() {
        return passportAppId;
    }

    public boolean isInvalid() {
        // Only the carrier's id and key are checked, so an empty passport id still counts as
        // valid; an appId of "" makes it invalid.
        return TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey);
    }
}
