// Stand-in for the location SDK's global options, which are not served here. The stand-in manager
// uses the platform's own services, which need no key, so the key LocationAgent sets is not kept.
package com.tencent.map.geolocation;

public final class TencentLocationManagerOptions {

    private TencentLocationManagerOptions() {
    }

    public static void setKey(String key) {
    }
}
