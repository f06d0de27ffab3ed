/*
 * getCode returns getAuthCode unchanged: null when the result intent was null, had no "result", or
 * carried no code.
 */
package com.kwai.opensdk.login.auth.response;

import android.content.Intent;

import com.kwai.opensdk.login.request.result.AuthResult;

/**
 * AuthResult under the name the bind panel uses.
 */
public class AuthResponse extends AuthResult {

    public AuthResponse(Intent data) {
        super(data);
    }

    public String getCode() {
        return getAuthCode();
    }
}
