/*
 * getToken returns the auth code unchanged: null when the page was closed or sent no code.
 */
package com.kwai.opensdk.login.request.result;

import android.content.Intent;

/**
 * AuthResult under the name the live panel uses: the token is the auth code.
 */
public class LoginResultParser extends AuthResult {

    public LoginResultParser(Intent data) {
        super(data);
    }

    public String getToken() {
        return getAuthCode();
    }
}
