/*
 * Receives a PWFreeType-tagged token on success, or an error code and message.
 */
package com.kwai.opensdk.phonelogin.pwfree.auth;

import com.kwai.opensdk.common.data.PWFreeType;

public interface PwFreeTokenCallback {

    void onSuccess(PWFreeType type, String token);

    void onError(PWFreeType type, int errorCode, String errorMsg);

}
