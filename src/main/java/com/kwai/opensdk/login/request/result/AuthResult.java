/*
 * Parses the redirect URL once in the constructor and exposes three values; each missing parameter
 * stays null, or 0 for the error code.
 */
package com.kwai.opensdk.login.request.result;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Reads the result of an authorization page (request code 1000). The page returns the redirect
 * URL under "result": "code" carries the auth code, "error_code" and "error_msg" a refusal.
 */
public class AuthResult {
    private String authCode;
    private int errorCode;
    private String errorMsg;

    public AuthResult(Intent data) {
        String result = data == null ? null : data.getStringExtra("result");
        if (TextUtils.isEmpty(result)) {
            // A null intent, as after the close button, or an empty "result" leaves all fields
            // unset.
            return;
        }
        Uri uri = Uri.parse(result);
        authCode = uri.getQueryParameter("code");
        errorMsg = uri.getQueryParameter("error_msg");
        try {
            // parseInt throws NumberFormatException for a missing or non-numeric value, such as
            // null or "x", and the code becomes 0. "?error_code=5&error_msg=denied" gives 5 and
            // "denied".
            errorCode = Integer.parseInt(uri.getQueryParameter("error_code"));
        } catch (NumberFormatException e) {
            errorCode = 0;
        }
    }

    public String getAuthCode() {
        return authCode;
    }

    /**
     * 0 when the page gave no code of its own.
     */
    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
