/*
 * Returns the device model string exactly as DataUtil reports it.
 */
package com.kwai.opensdk.common.util;

import com.kwai.opensdk.allin.internal.utils.DataUtil;

public class DeviceInfo {

    public static String getDeviceModel() {
        return DataUtil.getDeviceModel();
    }
}
