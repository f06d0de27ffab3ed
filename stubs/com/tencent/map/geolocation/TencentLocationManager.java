// Stand-in for the location SDK's manager, which is not served here. It holds only the members that
// LocationAgent calls, and does the work on the platform's own services: the position comes from
// android.location.LocationManager (a new fix from the enabled providers that the app's permission
// reaches, or the last known one when none comes within the interval), the city from
// android.location.Geocoder. Without a position the listener gets an error code and reason.
package com.tencent.map.geolocation;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TencentLocationManager {

    /** requestLocationUpdates: the app holds no location permission. */
    private static final int CODE_NO_PERMISSION = 2;
    /** onLocationChanged: no enabled provider gave a position. */
    private static final int ERROR_NO_POSITION = 404;

    private static TencentLocationManager sInstance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<TencentLocationListener, Session> sessions = new HashMap<>();

    private TencentLocationManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TencentLocationManager(context);
        }
        return sInstance;
    }

    /**
     * Reports each new fix; the last known position stands in for a fix that does not come within
     * the interval.
     *
     * @return 0 when the request is placed, otherwise the reason it is not
     */
    public synchronized int requestLocationUpdates(TencentLocationRequest request, TencentLocationListener listener) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return CODE_NO_PERMISSION;
        }
        removeUpdates(listener);
        final Session session = new Session(locationManager, listener);
        sessions.put(listener, session);
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, request.getInterval(), 0, session, Looper.getMainLooper());
        }
        mainHandler.postDelayed(session.fallback, request.getInterval());
        return 0;
    }

    public synchronized void removeUpdates(TencentLocationListener listener) {
        Session session = sessions.remove(listener);
        if (session != null) {
            session.stopped = true;
            mainHandler.removeCallbacks(session.fallback);
            session.locationManager.removeUpdates(session);
        }
    }

    private Location lastKnownLocation(LocationManager locationManager) {
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    private String resolveCity(Location location) {
        if (!Geocoder.isPresent()) {
            return "";
        }
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                String city = !TextUtils.isEmpty(address.getLocality()) ? address.getLocality() : address.getSubAdminArea();
                return TextUtils.isEmpty(city) ? "" : city;
            }
        } catch (Exception e) {
            // the position is still reported, without a city
        }
        return "";
    }

    private final class Session implements LocationListener {
        final LocationManager locationManager;
        final TencentLocationListener listener;
        volatile boolean stopped;
        boolean reported;

        final Runnable fallback = new Runnable() {
            @Override
            public void run() {
                if (stopped || reported) {
                    return;
                }
                Location location = lastKnownLocation(locationManager);
                if (location != null) {
                    report(location);
                } else {
                    listener.onLocationChanged(null, ERROR_NO_POSITION, "no position from an enabled provider");
                }
            }
        };

        Session(LocationManager locationManager, TencentLocationListener listener) {
            this.locationManager = locationManager;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (!stopped) {
                report(location);
            }
        }

        /** Resolves the city off the main thread, then answers the listener on it. */
        private void report(final Location location) {
            reported = true;
            mainHandler.removeCallbacks(fallback);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    final String city = resolveCity(location);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!stopped) {
                                listener.onLocationChanged(new Position(location, city), TencentLocation.ERROR_OK, "");
                            }
                        }
                    });
                }
            });
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    private static final class Position implements TencentLocation {
        private final double latitude;
        private final double longitude;
        private final String city;

        Position(Location location, String city) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
            this.city = city;
        }

        @Override
        public double getLatitude() {
            return latitude;
        }

        @Override
        public double getLongitude() {
            return longitude;
        }

        @Override
        public String getCity() {
            return city;
        }
    }
}
