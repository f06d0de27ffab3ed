/*
 * Checks LocationAgent's permission and answer path. After a denial, startLocation sends Unity
 * nothing, even three seconds later. After a grant it sends exactly one OnLocationCallback with
 * the simulated position and an empty city, and leaves no update listener registered. With the
 * permission held but location off, it answers error 404. awaitMessage makes every answer check
 * demand exactly one message.
 */
package com.kwai.game.locationplugin;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.kwai.game.Unity;
import com.kwai.game.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationAgentTest {

    @Test
    public void startLocationAsksOnceThenAnswersThePositionOrTheError() throws Exception {
        Activity game = Host.start();
        ShadowLocationManager device = shadowOf((LocationManager) game.getSystemService(Context.LOCATION_SERVICE));
        // One GPS fix stamped with the current time is fed to the shadow manager before any
        // request.
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(31.25);
        position.setLongitude(121.5);
        position.setTime(System.currentTimeMillis());
        device.simulateLocation(position);
        Unity.call(LocationAgent.class, "initLocation", "any key");

        Unity.call(LocationAgent.class, "startLocation");
        // Host.answerPermissions returns the request it answered; that request's code must match.
        assertEquals(666011, Host.answerPermissions(game, false).requestCode);
        // Advancing the main looper three seconds gives any late answer time to arrive; none must.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals(Collections.emptyList(), Unity.takeMessages());
        Unity.call(LocationAgent.class, "startLocation");
        Host.answerPermissions(game, true);
        assertEquals("LocationAgent.OnLocationCallback {\"code\":0,\"latitude\":31.25,\"longitude\":121.5,\"city\":\"\"}",
                awaitMessage());
        // Once it has answered, the agent holds no location update listener.
        assertTrue(device.getLocationUpdateListeners().isEmpty());

        // Permission held, location off: no request, the error code.
        device.setLocationEnabled(false);
        Unity.call(LocationAgent.class, "startLocation");
        assertEquals("LocationAgent.OnLocationCallback {\"code\":404,\"msg\":\"no position from an enabled provider\"}",
                awaitMessage());
    }

    /** The one message to Unity that answers the call. */
    private static String awaitMessage() throws Exception {
        // Takes the next message to Unity; the check after it makes sure no second message
        // followed.
        String message = Unity.next();
        assertEquals(Collections.emptyList(), Unity.takeMessages());
        return message;
    }
}
