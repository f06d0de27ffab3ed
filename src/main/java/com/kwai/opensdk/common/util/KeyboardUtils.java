/*
 * Shows or hides the soft keyboard for a given field through InputMethodManager; when the manager
 * is missing, both calls do nothing.
 */
package com.kwai.opensdk.common.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtils {

    public static void showSoftKeyboard(Context context, EditText editText) {
        // The field takes focus first, because showSoftInput acts only on the view that currently
        // has input focus.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * A null field is ignored: a view that never bound its views may call this when it closes.
     */
    public static void hideSoftKeyboard(Context context, EditText editText) {
        if (editText == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the field's window token rather than the field itself; flags 0 hides the
            // keyboard even if it was shown explicitly.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
