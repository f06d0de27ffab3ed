/*
 * Writes a request into a bundle under fixed keys: its command, the SDK's app id and the caller's
 * package name. A subclass supplies the command by overriding getAction or getCommand.
 */
package com.kwai.opensdk.common;

import android.os.Bundle;

import com.kwai.opensdk.KwaiAPIFactory;

/**
 * A request handed to the Kwai app in a bundle. Its command (named getCommand or getAction by the
 * subclasses) travels as "kwai_command" and comes back with the answer.
 */
public abstract class BaseRequest {
    private String packageName;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getCommand() {
        return getAction();
    }

    public String getAction() {
        return null;
    }

    public void toBundle(Bundle bundle) {
        // Without an override the command is null; the package name stays null until
        // setPackageName is called.
        bundle.putString("kwai_command", getCommand());
        bundle.putString("kwai_app_id", KwaiAPIFactory.getAppId());
        bundle.putString("kwai_package_name", packageName);
    }
}
