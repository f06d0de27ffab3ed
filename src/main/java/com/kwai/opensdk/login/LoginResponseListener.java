/*
 * Single-method callback through which a LoginResponse is handed over.
 */
package com.kwai.opensdk.login;

public interface LoginResponseListener {
    void onLoginResponse(LoginResponse loginResponse);
}
