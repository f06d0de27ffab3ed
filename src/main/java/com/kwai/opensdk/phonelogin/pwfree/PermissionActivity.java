/*
 * Requests READ_PHONE_STATE on behalf of a caller. start opens this page and stores the caller's
 * callback in a static slot. onCreate asks for the permission, and onRequestPermissionsResult
 * reports granted or denied, clears the slot and closes the page. Below Android M the page reports
 * granted at once without asking.
 */
package com.kwai.opensdk.phonelogin.pwfree;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.kwai.opensdk.common.globalconfig.GlobalConfig;

/**
 * 权限申请代理页面
 */

public class PermissionActivity extends Activity  {

    /**
     * A single static slot. Each start() overwrites the previous callback, and the page clears it
     * once it has answered.
     */
    private static PermissionCallback permissionCallback;

    /** 申请权限请求码 */
    private static final int PERMISSION_CODE = 10003;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A false result means no runtime request was made, so the page answers granted and closes
        // at once.
        if (!requestPhoneStatePermission()) {
            if( permissionCallback != null ) {
                permissionCallback.onGranted();
            }
            permissionCallback = null;
            finish();
        }
    }

    /** 申请读取手机信息权限 */
    private boolean requestPhoneStatePermission() {
        // Runtime permission prompts only exist from M on. Earlier versions grant install-time
        // permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_CODE);
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result is forwarded to GlobalConfig before the callback runs.
        GlobalConfig.handlePermissionResult(requestCode, permissions, grantResults);
        if( permissionCallback != null ) {
            // Only the first grant result is checked. A result carrying a different request code
            // is reported as denied.
            if ( requestCode == PERMISSION_CODE && grantResults != null && grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionCallback.onGranted();
            } else {
                permissionCallback.onDenied();
            }
        }
        // The callback is cleared and the page closed whether or not a callback was set.
        permissionCallback = null;
        finish();
    }

    public static void start( Activity activity  , PermissionCallback pCallback) {
        Intent intent = new Intent(activity, PermissionActivity.class);
        activity.startActivity( intent );
        // The callback is stored after startActivity returns. onCreate runs later, so the slot is
        // filled by the time the page reads it.
        permissionCallback = pCallback;
    }

    /**
     * 授权回调
     */
    public interface PermissionCallback {
        /** 权限授予回调 */
        void onGranted();
        /** 权限拒绝回调 */
        void onDenied();
    }
}
