/*
 * Every lookup first swaps a null context for KwaiAPIFactory's context, then asks ResUtil for the
 * id of the named resource of the given type.
 */
package com.kwai.opensdk.common.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

/**
 * Looks resources up by name in the context's package (ResUtil). A null context falls back to the
 * SDK's application context.
 */
public class ResourceManager {

    private static Context orSdk(Context context) {
        return context != null ? context : KwaiAPIFactory.getContext();
    }

    public static int findLayoutByName(Context context, String name) {
        return ResUtil.getLayout(orSdk(context), name);
    }

    public static int findIdByName(Context context, String name) {
        return ResUtil.getId(orSdk(context), name);
    }

    public static int findDrawableByName(Context context, String name) {
        return ResUtil.getDrawable(orSdk(context), name);
    }

    public static int findAnimByName(Context context, String name) {
        return ResUtil.getAnim(orSdk(context), name);
    }

    public static String getString(Context context, String name) {
        Context ctx = orSdk(context);
        // Resolves the name to a string id with ResUtil, then loads the text from the same
        // context, so both steps read one package's resources.
        return ctx.getString(ResUtil.getString(ctx, name));
    }

    public static View findViewByName(Activity activity, String name) {
        // The id is looked up in the activity's package; findViewById returns null when no view in
        // the content has that id.
        return activity.findViewById(findIdByName(activity, name));
    }

    public static View findViewByName(Context context, View root, String name) {
        // The id comes from context, but the search covers only root and its descendants.
        return root.findViewById(findIdByName(context, name));
    }
}
