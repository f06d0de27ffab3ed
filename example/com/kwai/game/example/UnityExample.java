package com.kwai.game.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.kwai.game.utilplugin.UtilAgent;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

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
