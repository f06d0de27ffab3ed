package com.kwai.opensdk.allin.internal.utils;

import android.content.Context;

import com.kwai.opensdk.common.util.ResourceManager;

/**
 * Resource ids looked up by name in the app's package; 0 when there is none.
 */
public class ResUtil {

    private static int get(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayout(Context context, String name) {
        return ResourceManager.findLayoutByName(context, name);
    }

    public static int getId(Context context, String name) {
        return ResourceManager.findIdByName(context, name);
    }

    public static int getString(Context context, String name) {
        return get(context, name, "string");
    }

    public static int getDrawable(Context context, String name) {
        return ResourceManager.findDrawableByName(context, name);
    }

    /**
     * A window animation, which is a style.
     */
    public static int getAnim(Context context, String name) {
        return get(context, name, "style");
    }
}
