// Stand-in for the location SDK's request, which is not served here: only the settings that
// LocationAgent makes, read by the stand-in TencentLocationManager.
package com.tencent.map.geolocation;

public final class TencentLocationRequest {

    /** Coordinates and the city; the default level gives coordinates only. */
    public static final int REQUEST_LEVEL_ADMIN_AREA = 3;

    private long interval = 5000;
    private int requestLevel;
    private boolean allowCache = true;

    private TencentLocationRequest() {
    }

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public TencentLocationRequest setRequestLevel(int requestLevel) {
        this.requestLevel = requestLevel;
        return this;
    }

    public int getRequestLevel() {
        return requestLevel;
    }

    public TencentLocationRequest setAllowCache(boolean allowCache) {
        this.allowCache = allowCache;
        return this;
    }

    public boolean isAllowCache() {
        return allowCache;
    }
}
