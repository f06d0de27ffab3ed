/*
 * Client contract: init with an activity and a PWFreeParam, request a token or phone info through
 * callbacks, then release.
 */
package com.kwai.opensdk.phonelogin.pwfree.auth;

import android.app.Activity;

import com.kwai.opensdk.common.data.PWFreeParam;

public interface PwFreeClient {

    void init(Activity context, PWFreeParam param);

    void getToken(PwFreeTokenCallback callback);

    void getPhoneInfo(PwFreeCallback callback);

    void release();

    PWFreeParam getParam();

}
