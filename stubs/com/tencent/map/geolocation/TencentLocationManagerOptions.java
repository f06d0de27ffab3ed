// Stand-in for the location SDK's global options, which are not served here: it only keeps the key
// that LocationAgent sets. The stand-in manager uses the platform's own services, which need no key.
package com.tencent.map.geolocation;

import android.text.TextUtils;

public final class TencentLocationManagerOptions {

    private static String sKey;

    private TencentLocationManagerOptions() {
    }

    public static boolean setKey(String key) {
        sKey = key;
        return !TextUtils.isEmpty(key);
    }
}
