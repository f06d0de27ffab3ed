/*
 * Creates a dialog with no title whose only content is a progress spinner on a transparent window;
 * show returns it so the caller can dismiss it.
 */
package com.kwai.opensdk.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A modal spinner over the activity.
 */
public class LoadingDialog extends Dialog {

    private LoadingDialog(Activity activity) {
        super(activity);
        // Must come before setContentView, which fixes the window's features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(activity));
        if (getWindow() != null) {
            // A transparent background leaves only the spinner visible.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Shows a new spinner. Returns null, showing nothing, when the activity is gone or finishing.
     */
    public static LoadingDialog show(Activity activity, boolean cancelable) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        LoadingDialog dialog = new LoadingDialog(activity);
        dialog.setCancelable(cancelable);
        // Touches outside never close it; only the back key does, and only when cancelable is
        // true.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }
}
