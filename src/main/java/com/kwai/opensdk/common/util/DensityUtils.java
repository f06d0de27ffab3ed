/*
 * Converts density-independent pixels to whole pixels by delegating to DataUtil.dip2px with the
 * caller's context.
 */
package com.kwai.opensdk.common.util;

import android.content.Context;

import com.kwai.opensdk.allin.internal.utils.DataUtil;

public class DensityUtils {

    public static int dip2px(Context context, float dp) {
        return DataUtil.dip2px(context, dp);
    }

    /**
     * Same conversion as dip2px; both names have callers.
     */
    public static int dp2px(Context context, float dp) {
        return DataUtil.dip2px(context, dp);
    }
}
