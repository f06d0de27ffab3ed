// Stand-in for the location SDK's position result, which is not served here. It holds only the
// members that LocationAgent calls; TencentLocationManager fills it from the platform's own location
// and geocoder services.
package com.tencent.map.geolocation;

public interface TencentLocation {

    int ERROR_OK = 0;

    double getLatitude();

    double getLongitude();

    /** The city, or "" when it could not be resolved. */
    String getCity();
}
