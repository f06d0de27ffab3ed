/*
 * Copies the answer's extras into fields once, at construction; the getters only return them.
 */
package com.kwai.opensdk.login.request.data;

import android.os.Bundle;

/**
 * The Kwai app's answer to an authorization request, as the extras of the intent it starts:
 * "kwai_response_error_code" (1 is success), "kwai_response_error_msg", the auth code under
 * "kwai_response_code", and the request's state echoed under "kwai_state".
 */
public class LoginIntentData {
    private int resultCode;
    private String errorMsg;
    private String code;
    private String extraJson;

    public LoginIntentData(Bundle extras) {
        if (extras == null) {
            // Null extras leave every field at its default: result code 0, so isSuccess is false,
            // and null strings.
            return;
        }
        // getInt gives 0 for a missing key, so an answer without a code also fails isSuccess.
        resultCode = extras.getInt("kwai_response_error_code");
        errorMsg = extras.getString("kwai_response_error_msg");
        code = extras.getString("kwai_response_code");
        extraJson = extras.getString("kwai_state");
    }

    public boolean isSuccess() {
        return resultCode == 1;
    }

    public String getCode() {
        return code;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * The state the request carried; the live requests put their JSON there.
     */
    public String getExtraJson() {
        return extraJson;
    }
}
