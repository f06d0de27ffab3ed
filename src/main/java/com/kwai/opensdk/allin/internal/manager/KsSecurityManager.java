/*
 * Looks up stored identifiers through DataUtil and answers synchronously on the caller's thread,
 * before the request method returns.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.utils.DataUtil;

/**
 * Hands out the device's global id (gid) and OAID. No device-id service is built in, so only an
 * identifier already stored on the device is answered; otherwise the callback gets an error.
 */
public class KsSecurityManager {

    private static final int CODE_UNAVAILABLE = -1;

    public static void registerAndRequestGid(OnSecurityCallBack callBack) {
        answer(DataUtil.getGlobalId(), "gid", callBack);
    }

    public static void registerAndRequestOa(OnSecurityCallBack callBack) {
        answer(DataUtil.getOaId(), "oaid", callBack);
    }

    private static void answer(String value, String name, OnSecurityCallBack callBack) {
        // Null and empty both count as missing; for example, no stored gid gives onError(-1, "gid
        // unavailable").
        if (!TextUtils.isEmpty(value)) {
            callBack.onSuccess(value);
        } else {
            callBack.onError(CODE_UNAVAILABLE, name + " unavailable");
        }
    }

    public interface OnSecurityCallBack {
        void onSuccess(String value);

        void onError(int securityStatusCode, String securityStatusMessage);
    }
}
