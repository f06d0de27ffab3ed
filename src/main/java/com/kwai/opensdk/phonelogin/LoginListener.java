/*
 * Start and end notifications that the phone login managers send to their caller.
 */
package com.kwai.opensdk.phonelogin;

public interface LoginListener {
    void onStart();

    void onFinish();
}
