/*
 * Ignores context: PermissionUtil.checkPermission receives only the permission name, so any
 * context gives the same answer.
 */
package com.kwai.opensdk.common.util;

import android.content.Context;

import com.kwai.opensdk.allin.internal.utils.PermissionUtil;

/**
 * The SDK's permission check (PermissionUtil), on the app's context.
 */
public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        return PermissionUtil.checkPermission(permission);
    }
}
