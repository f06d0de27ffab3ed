/*
 * Both methods ignore context and return the values DataUtil holds, so passing any context, even
 * one of another app, changes nothing.
 */
package com.kwai.opensdk.common.util;

import android.content.Context;

import com.kwai.opensdk.allin.internal.utils.DataUtil;

/**
 * Version of the host app (DataUtil): "" or 0 when the package cannot be read.
 */
public class AppInfoUtil {

    public static String getVersionName(Context context) {
        return DataUtil.getAppVersionName();
    }

    public static int getVersionCode(Context context) {
        return DataUtil.getAppVersionCode();
    }
}
