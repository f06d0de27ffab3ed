/*
 * Checks runtime permissions against the SDK's global context and requests them through an
 * activity. Each request is tagged with a code from PermissionType, so the result callback can
 * tell which request it answers.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.kwai.opensdk.allin.internal.GlobalData;

public class PermissionUtil {

    public static boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(GlobalData.getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The result reaches the activity's onRequestPermissionsResult with the type's request code.
     */
    public static void requestPermissions(Activity activity, String[] permissions, PermissionType type) {
        ActivityCompat.requestPermissions(activity, permissions, type.getRequestCode());
    }

    /**
     * Each constant carries a distinct request code. Keep them unique, since
     * onRequestPermissionsResult only sees the number.
     */
    public enum PermissionType {
        READ_WRITE_EXTERNAL_STORAGE(20001),
        READ_PHONE_STATE(20002);

        private final int requestCode;

        PermissionType(int requestCode) {
            this.requestCode = requestCode;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }
}
