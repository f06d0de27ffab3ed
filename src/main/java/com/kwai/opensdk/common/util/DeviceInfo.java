package com.kwai.opensdk.common.util;

import android.os.Build;

public class DeviceInfo {

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
