/*
 * An adapter, so a subclass implements only onLoginStart and onLoginFinish, with the LoginListener
 * start and finish calls forwarded to them one to one.
 */
package com.kwai.opensdk.phonelogin;

/**
 * A LoginListener under the names the live panel implements: onStart reaches
 * onLoginStart and onFinish reaches onLoginFinish.
 */
public abstract class BindLoginCallback implements LoginListener {
    public abstract void onLoginStart();

    public abstract void onLoginFinish();

    @Override
    public void onStart() {
        onLoginStart();
    }

    @Override
    public void onFinish() {
        onLoginFinish();
    }
}
