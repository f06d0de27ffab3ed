/*
 * Turns resource names into ids at run time through getIdentifier, scoped to the hosting app's
 * package, so code can refer to resources by name instead of generated R constants.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.content.Context;

/**
 * Resource ids looked up by name in the app's package; 0 when there is none.
 */
public class ResUtil {

    private static int get(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayout(Context context, String name) {
        return get(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return get(context, name, "id");
    }

    public static int getString(Context context, String name) {
        return get(context, name, "string");
    }

    public static int getDrawable(Context context, String name) {
        return get(context, name, "drawable");
    }

    /**
     * An animation, or else a style of that name (window animations are styles).
     */
    public static int getAnim(Context context, String name) {
        // For a name "x", an anim resource wins. Only when that lookup returns 0 is a style named
        // "x" tried, and 0 comes back if neither exists.
        int id = get(context, name, "anim");
        return id != 0 ? id : get(context, name, "style");
    }
}
