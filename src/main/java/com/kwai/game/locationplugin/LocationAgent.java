/*
 * Requests a single coarse location fix from the Tencent location SDK and reports it to a Unity
 * object as JSON. startLocation checks the coarse-location permission on API 23 and later, and
 * either asks for it with RequestCode or goes straight to requestLocation. The statically
 * registered lifecycle listener resumes with requestLocation once that request is granted.
 * requestLocation registers locationListener, which sends the first result, success or error, to
 * OnLocationCallback and then calls stopLocation to remove the same listener. initLocation only
 * passes the SDK key to TencentLocationManagerOptions.
 */
package com.kwai.game.locationplugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListener;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListenerImpl;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationManagerOptions;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationAgent {
    /**
     * Gates every Log.d call in this class; while it is false nothing is logged.
     */
    private static boolean DEBUG;
    /**
     * Name of the Unity GameObject that UnitySendMessage targets, so the receiving object in the
     * scene must carry this name.
     */
    private static final String Target = "LocationAgent";
    /**
     * Ties the permission request in startLocation to the result handler below; results carrying
     * any other code are ignored, so other components' permission results pass through untouched.
     */
    private static final int RequestCode = 666011;

    private static final String TAG = LocationAgent.class.getName();

    private static ActivityLifeCycleListener activityLifeCycleListener = new ActivityLifeCycleListenerImpl() {
        @Override
        public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
            if (RequestCode != requestCode) {
                return;
            }

            // Only the first permission and result pair is inspected, which matches the
            // one-element array startLocation requests. A denial or empty arrays end the flow
            // silently, with no callback to Unity.
            if (permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0) {
                if (permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        requestLocation();
                    }
                }
            }
        }
    };

    static {
        // Runs when the class is first initialized, so the listener is registered before
        // startLocation can issue any request.
        GlobalData.addActivityLifeCycleListener(activityLifeCycleListener);
    }

    private static void initLocation(String key) {
        TencentLocationManagerOptions.setKey(key);
    }

    private static void startLocation() {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        // Runtime permissions exist from API 23 (M); below that the install-time grant applies and
        // the request goes ahead directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };

            if (context.checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(UnityPlayer.currentActivity, permissions, RequestCode);
            } else {
                requestLocation();
            }
        } else {
            requestLocation();
        }
    }

    private static void requestLocation() {
        Context context = UnityPlayer.currentActivity.getApplicationContext();

        TencentLocationRequest request = TencentLocationRequest.create();
        // 2 * 1000 = 2000 ms between updates, though only the first update is consumed because the
        // listener stops updates after it.
        request.setInterval(2L * 1000);
        request.setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA);
        // Cache disabled so the SDK delivers a fresh fix instead of a stored one.
        request.setAllowCache(false);

        // A return code of 0 means the listener was registered; any other code is only logged, so
        // Unity receives no callback in that case.
        int code = TencentLocationManager.getInstance(context).requestLocationUpdates(request, locationListener);

        if (0 == code) {
            if (DEBUG) {
                Log.d(TAG, "[Location] startLocation success.");
            }
        } else {
            if (DEBUG) {
                Log.d(TAG, String.format("[Location] startLocation failed. code: %d", code));
            }
        }
    }

    private static TencentLocationListener locationListener = new TencentLocationListener() {
        @Override
        public void onLocationChanged(TencentLocation location, int error, String reason) {
            // Success sends {"code":0,"latitude":..,"longitude":..,"city":..}; failure sends
            // {"code":error,"msg":reason}, so Unity tells the cases apart by code.
            if (error == TencentLocation.ERROR_OK) {
                if (DEBUG) {
                    Log.d(TAG, String.format("[Location] location success. latitude: %s longitude: %s city: %s",
                            location.getLatitude(), location.getLongitude(), location.getCity()));
                }
                try {
                    JSONObject json = new JSONObject();
                    json.put("code", 0);
                    json.put("latitude", location.getLatitude());
                    json.put("longitude", location.getLongitude());
                    json.put("city", location.getCity());
                    UnityPlayer.UnitySendMessage(Target, "OnLocationCallback", json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                if (DEBUG) {
                    Log.d(TAG, String.format("[Location] location failed. code: %d msg: %s", error, reason));
                }
                try {
                    JSONObject json = new JSONObject();
                    json.put("code", error);
                    json.put("msg", reason);
                    UnityPlayer.UnitySendMessage(Target, "OnLocationCallback", json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Stopping after any result means each location request produces at most one
            // OnLocationCallback.
            stopLocation();
        }

        @Override
        public void onStatusUpdate(String name, int status, String desc) {
        }
    };

    private static void stopLocation() {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        // Removal matches the registration only because the same static locationListener instance
        // was passed to requestLocationUpdates.
        TencentLocationManager.getInstance(context).removeUpdates(locationListener);
    }
}
