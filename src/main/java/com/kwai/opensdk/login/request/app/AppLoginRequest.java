/*
 * Keeps the app id, state, transaction and command. getAction turns the command into the action,
 * and fillBundle writes the other three as extras.
 */
package com.kwai.opensdk.login.request.app;

import android.os.Bundle;
import android.text.TextUtils;

import com.kwai.opensdk.common.BaseRequest;

/**
 * Fills the bundle of the kwai://authorization intent. The Kwai app answers through the host's
 * KwaiHandlerActivity with the same "kwai_command" and echoes "kwai_state".
 */
public class AppLoginRequest extends BaseRequest {
    private final String appId;
    private final String state;
    private final String transaction;
    private final String command;

    public AppLoginRequest(String appId, String state, String transaction, String command) {
        this.appId = appId;
        this.state = state;
        this.transaction = transaction;
        this.command = command;
    }

    /**
     * "kwai.login" when no command was given.
     */
    @Override
    public String getAction() {
        // Null and empty both count as missing.
        return TextUtils.isEmpty(command) ? "kwai.login" : command;
    }

    public void fillBundle(Bundle bundle) {
        // The base fields go in first, so the three keys written after them overwrite any entry
        // toBundle left under the same name.
        toBundle(bundle);
        bundle.putString("kwai_app_id", appId);
        bundle.putString("kwai_state", state);
        bundle.putString("kwai_transaction", transaction);
    }
}
