/*
 * Receives a PWFreeType-tagged result string, or an error code and message.
 */
package com.kwai.opensdk.phonelogin.pwfree.auth;

import com.kwai.opensdk.common.data.PWFreeType;

public interface PwFreeCallback {

    void onSuccess(PWFreeType type, String data);

    void onError(PWFreeType type, int code, String msg);

}
