/*
 * Builds an AlertDialog that cannot be cancelled and wires its single button after the dialog is
 * shown.
 */
package com.kwai.opensdk.common.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * A message dialog with one button. It can be closed only through the button, which then runs the
 * given listener.
 */
public class CommonDialog {

    public static void show(Activity activity, String title, String message, String buttonText, final View.OnClickListener onClickListener) {
        // Nothing is shown, and the listener never runs, when the activity is missing or
        // finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // setCancelable(false) keeps the back key and outside touches from closing it; the button
        // gets a null listener here and its real one once the dialog is shown.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(buttonText, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // Dialog buttons exist only after show, so the handler is set here; it replaces
                // the default one, dismissing first and then calling the listener with the button
                // view.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (onClickListener != null) {
                            onClickListener.onClick(v);
                        }
                    }
                });
            }
        });
        dialog.show();
    }
}
