/*
 * Checks strings for usable content, rejecting null, empty and the literal text "null" alike.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.text.TextUtils;

public class NoneUtil {

    /**
     * True for a string that is neither null, empty nor the text "null".
     */
    public static boolean isValidString(String value) {
        return !TextUtils.isEmpty(value) && !"null".equals(value);
    }
}
