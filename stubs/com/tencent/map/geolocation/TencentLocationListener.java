// Stand-in for the location SDK's listener, which is not served here: only the callbacks that
// LocationAgent implements. TencentLocationManager calls them on the main thread.
package com.tencent.map.geolocation;

public interface TencentLocationListener {

    /** error is TencentLocation.ERROR_OK with a position, or another code with the reason. */
    void onLocationChanged(TencentLocation location, int error, String reason);

    void onStatusUpdate(String name, int status, String desc);
}
