package com.kwai.game.example;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import com.kwai.game.Unity;
import com.kwai.game.locationplugin.LocationAgent;
import com.kwai.game.utilplugin.UtilAgent;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Unity's part, and no more: a plain game Activity becomes UnityPlayer.currentActivity, the
 * plugin methods are called by name as Unity calls them, and what comes back is printed (return values
 * here, UnitySendMessage lines from the Unity stand-in). Host does the device's and the host app's
 * part. Run it with: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    private Activity game;

    @Test
    public void run() throws Exception {
        game = Host.start();
        utilities();
        start();
        background();
        accounts();
        phoneLogin();
        bindAndLive();
        certification();
        pay();
        web();
        location();
    }

    /** U11: UtilAgent. */
    private void utilities() throws Exception {
        System.out.println("== UtilAgent");
        Class<?> util = UtilAgent.class;
        call(util, "copyTextToClipboard", "hello from Unity");
        print("getTextFromClipboard", call(util, "getTextFromClipboard"));
        print("getVersionCode", call(util, "getVersionCode"));
        print("getSystemVersion", call(util, "getSystemVersion"));
        print("getApiLevel", call(util, "getApiLevel"));
        print("getAppName", UtilAgent.getAppName(game));
        File image = new File(game.getCacheDir(), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        }
        call(util, "saveImageToGallery", image.getPath());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                UtilAgent.getAppName(game) + "/screenshot.png");
        print("gallery copy", copy.getPath() + " exists=" + copy.exists());
        call(util, "saveImageToGallery", "");
        call(util, "jumpToSetting");
        Intent settings = shadowOf(game.getApplication()).getNextStartedActivity();
        print("jumpToSetting", settings.getAction() + " " + settings.getData());
    }

    /** U1, U5, U7, U8, U9: init and the AllInAgent calls that need no server answer. */
    private void start() throws Exception {
    }

    /** B1-B3: what the SDK's own background work fetched and reported. */
    private void background() throws Exception {
    }

    /** U2-U4, S1, S7: login, guest login, switch, logout, user info. */
    private void accounts() throws Exception {
    }

    /** S2: SMS code and carrier one-tap login. */
    private void phoneLogin() throws Exception {
    }

    /** S3, S6, U2 bindAccount: binding a guest, live and watch-live. */
    private void bindAndLive() throws Exception {
    }

    /** S4: real-name certification and anti-addiction. */
    private void certification() throws Exception {
    }

    /** P1-P3: pay, stand-alone pay, cash. */
    private void pay() throws Exception {
    }

    /** W1-W3, U6, S5: web pages, feedback, user centre, float ball. */
    private void web() throws Exception {
    }

    /** U10: LocationAgent. */
    private void location() throws Exception {
        System.out.println("== LocationAgent");
        Class<?> agent = LocationAgent.class;
        String[] permission = {Manifest.permission.ACCESS_COARSE_LOCATION};
        ShadowLocationManager device = shadowOf((LocationManager) game.getSystemService(Context.LOCATION_SERVICE));
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location position = new Location(LocationManager.NETWORK_PROVIDER);
        position.setLatitude(39.9042);
        position.setLongitude(116.4074);
        position.setTime(System.currentTimeMillis());
        device.simulateLocation(position);
        print("device position", position.getLatitude() + "," + position.getLongitude());
        Callable<Boolean> answered = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Unity.takeMessages().isEmpty();
            }
        };
        Unity.takeMessages();
        call(agent, "initLocation", "any key");

        shadowOf(game.getApplication()).grantPermissions(permission);
        System.out.println("-- startLocation, permission held");
        call(agent, "startLocation");
        Host.await(answered);

        System.out.println("-- startLocation, location off: no position");
        device.setLocationEnabled(false);
        call(agent, "startLocation");
        Host.await(answered);
        device.setLocationEnabled(true);

        System.out.println("-- startLocation, permission not held: denied, then asked again and granted");
        shadowOf(game.getApplication()).denyPermissions(permission);
        call(agent, "startLocation");
        ShadowActivity.PermissionsRequest request = Host.answerPermissions(game, false);
        print("asked", Arrays.toString(request.requestedPermissions) + " code " + request.requestCode + ", denied");
        Host.settle(3000);
        print("callbacks in 3 s", Unity.takeMessages());
        call(agent, "startLocation");
        request = Host.answerPermissions(game, true);
        print("asked", Arrays.toString(request.requestedPermissions) + " code " + request.requestCode + ", granted");
        Host.await(answered);
    }

    /** Calls a static plugin method by name, private ones too, the way Unity's AndroidJavaClass does. */
    static Object call(Class<?> plugin, String name, Object... args) throws Exception {
        for (Method m : plugin.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(plugin.getName() + "." + name);
    }

    static void print(String what, Object value) {
        System.out.println(what + " -> " + value);
    }
}
