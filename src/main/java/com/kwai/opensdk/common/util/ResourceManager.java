package com.kwai.opensdk.common.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.kwai.opensdk.KwaiAPIFactory;

/**
 * Looks resources up by name in the context's package. A null context falls back to the SDK's
 * application context.
 */
public class ResourceManager {

    private static int find(Context context, String name, String type) {
        Context ctx = context != null ? context : KwaiAPIFactory.getContext();
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }

    public static int findLayoutByName(Context context, String name) {
        return find(context, name, "layout");
    }

    public static int findIdByName(Context context, String name) {
        return find(context, name, "id");
    }

    public static int findDrawableByName(Context context, String name) {
        return find(context, name, "drawable");
    }

    public static int findAnimByName(Context context, String name) {
        return find(context, name, "anim");
    }

    public static String getString(Context context, String name) {
        Context ctx = context != null ? context : KwaiAPIFactory.getContext();
        return ctx.getString(find(ctx, name, "string"));
    }

    public static View findViewByName(Activity activity, String name) {
        return activity.findViewById(findIdByName(activity, name));
    }

    public static View findViewByName(Context context, View root, String name) {
        return root.findViewById(findIdByName(context, name));
    }
}
