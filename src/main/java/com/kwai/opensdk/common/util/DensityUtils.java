package com.kwai.opensdk.common.util;

import android.content.Context;

public class DensityUtils {

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Same conversion as dip2px; both names have callers.
     */
    public static int dp2px(Context context, float dp) {
        return dip2px(context, dp);
    }
}
