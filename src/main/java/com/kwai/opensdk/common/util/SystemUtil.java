/*
 * Reads device state: the SIM's carrier code mapped to a one-tap login type, whether the window is
 * fullscreen, and the platform status bar height.
 */
package com.kwai.opensdk.common.util;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.kwai.opensdk.common.data.PWFreeType;

public class SystemUtil {

    /**
     * The carrier of the SIM, from its MCC+MNC, or null when there is no SIM or the carrier has no
     * one-tap login.
     */
    public static PWFreeType getChineseOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        if (operator == null) {
            return null;
        }
        // The code is MCC 460 followed by the MNC, e.g. "46001" maps to CUCC. Codes outside both
        // lists, such as "46003", and an empty string fall to default.
        switch (operator) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
                return PWFreeType.CMCC;
            case "46001":
            case "46006":
            case "46009":
                return PWFreeType.CUCC;
            default:
                return null;
        }
    }

    public static boolean isFullScreen(Activity activity) {
        // Only the window's FLAG_FULLSCREEN bit counts; flags set on views are not checked.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier gives 0 when the platform has no such dimen, and the height is then
        // reported as 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
