/*
 * Base for requests: a subclass implements execute and overrides only the hooks it needs. By
 * default a request needs neither the app nor a login, and reset, onCancel and the not-installed
 * notice do nothing.
 */
package com.kwai.opensdk.common;

import android.app.Activity;

/**
 * A request that KwaiApiImpl.sendRequest runs: when isAppRequired() it first checks the Kwai app
 * (notifyAppNotInstalled() on failure), then sets the package name and calls execute. No request
 * reads the package name back.
 */
public abstract class ApiRequest {

    public abstract boolean execute(Activity activity);

    public boolean isAppRequired() {
        return false;
    }

    public void notifyAppNotInstalled() {
    }

    public boolean isLoginRequired() {
        return false;
    }

    public void reset() {
    }

    public void onCancel() {
    }

    public void setPackageName(String packageName) {
    }
}
