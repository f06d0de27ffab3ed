/*
 * Answers connectivity and device-identity questions for the rest of the SDK. All three network
 * queries go through getActiveNetworkInfo, so a missing ConnectivityManager looks the same as
 * being offline. The two IMEI methods share one permission check. getIMEIIfNotThenRequest only
 * adds a permission prompt on top of getIMEIWithoutRequestPermission and never waits for the
 * answer. A caller without the permission therefore gets "" now and must call again after the user
 * grants it.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;

import java.util.Locale;

public class NetworkUtil {

    /**
     * Returns null both when the connectivity service is unavailable and when no network is
     * active; every caller treats the two cases alike.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * True only for an active network that is already connected, not one that is still connecting.
     */
    public static boolean hasNetwork(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * "wifi", "mobile" or another connection type, or null when there is no connection.
     */
    public static String getNetWorkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return null;
        }
        // Wi-Fi is matched by type and given a fixed name. Any other type uses the system type
        // name lowercased with Locale.US, so the result does not depend on the device language; a
        // name such as MOBILE becomes mobile.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        return info.getTypeName().toLowerCase(Locale.US);
    }

    /**
     * The active network's subtype (a TelephonyManager.NETWORK_TYPE_* value), or -1 when offline.
     */
    public static int getActiveNetworkSubType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Unlike getNetWorkType, this does not check isConnected, so a network that is active but
        // not yet connected still reports its subtype.
        return info == null ? -1 : info.getSubtype();
    }

    /**
     * The IMEI, or "" when it cannot be read; asks the current activity for READ_PHONE_STATE first
     * when it is not granted.
     */
    public static String getIMEIIfNotThenRequest() {
        if (!PermissionUtil.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
            final Activity activity = ActivityLifeCycleManager.getInstance().getLastActivity();
            if (activity != null) {
                // The permission dialog is posted to the UI thread, and this method returns ""
                // right away instead of waiting for the user's choice.
                ThreadUtil.executeUI(new Runnable() {
                    @Override
                    public void run() {
                        PermissionUtil.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE},
                                PermissionUtil.PermissionType.READ_PHONE_STATE);
                    }
                });
            }
            return "";
        }
        return getIMEIWithoutRequestPermission();
    }

    /**
     * The IMEI, or "" when the permission is missing or the system refuses it.
     */
    public static String getIMEIWithoutRequestPermission() {
        if (!PermissionUtil.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
            return "";
        }
        try {
            TelephonyManager manager = (TelephonyManager) GlobalData.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String imei = manager == null ? null : manager.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }
}
